/*
 * Task that inserts all given items through the store's DAO and then schedules a sync at the
 * clock's now plus delayMillis. The clock is read only after the insert returns.
 */
package app.v2ray.bridge;

import data.SyncDao;
import sync.SyncOptions;
import task.Tasks.Task;

/** Inserts the items and schedules a follow-up sync at now + delay. */
public final class DelayedSyncTask implements Task {
    public final SyncStore store;
    public final Iterable items;
    public final SyncOptions options;
    public final long delayMillis;

    public DelayedSyncTask(SyncStore store, Iterable items, SyncOptions options, long delayMillis) {
        this.store = store;
        this.items = items;
        this.options = options;
        this.delayMillis = delayMillis;
    }

    @Override
    public final Object execute() {
        SyncStore store = this.store;
        SyncDao dao = store.dao;
        dao.insertAll(items);
        // If insertAll throws, this step never runs, so no sync is scheduled.
        dao.scheduleSync(store.clock.now() + delayMillis, options);
        return null;
    }
}
