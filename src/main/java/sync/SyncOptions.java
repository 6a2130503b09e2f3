package sync;

/** What a scheduled sync is to cover. */
public final class SyncOptions {
}
