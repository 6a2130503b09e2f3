/*
 * Keeps pending items in a list guarded by the object's lock. query ignores its options and
 * returns a copy, so callers never share the list. scheduleSync only records the time and options.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import sync.SyncOptions;

/** The items waiting to be synced, and when the next sync runs. */
public final class SyncDao {
    private final List<Object> items = new ArrayList<>();
    /**
     * Stays -1 until scheduleSync is first called.
     */
    public long nextSyncAt = -1;
    public SyncOptions nextSyncOptions;

    public synchronized List<Object> query(SyncOptions options) {
        return new ArrayList<>(items);
    }

    public synchronized void insertAll(Iterable added) {
        for (Object item : added) items.add(item);
    }

    public synchronized void removeAll(Iterable removed) {
        // List.remove drops only the first equal item, so an item inserted twice must be removed
        // twice.
        for (Object item : removed) items.remove(item);
    }

    public synchronized void scheduleSync(long time, SyncOptions options) {
        nextSyncAt = time;
        nextSyncOptions = options;
    }
}
