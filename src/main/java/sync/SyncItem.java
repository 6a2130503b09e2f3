package sync;

/** One item waiting to be synced. */
public final class SyncItem {
}
