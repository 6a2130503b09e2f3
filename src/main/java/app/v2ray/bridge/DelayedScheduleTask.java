/*
 * Task that asks the store's DAO to schedule a sync at the store clock's current time plus
 * delayMillis. For example, a clock at 1000 and a delay of 500 schedule the sync at 1500.
 */
package app.v2ray.bridge;

import sync.SyncOptions;
import task.Tasks.Task;

/** Schedules the next sync at now + delay. */
public final class DelayedScheduleTask implements Task {
    public final SyncStore store;
    public final SyncOptions options;
    public final long delayMillis;

    public DelayedScheduleTask(SyncStore store, SyncOptions options, long delayMillis) {
        this.store = store;
        this.options = options;
        this.delayMillis = delayMillis;
    }

    @Override
    public final Object execute() {
        SyncStore store = this.store;
        long time = store.clock.now() + delayMillis;
        SyncOptions options = this.options;
        store.dao.scheduleSync(time, options);
        return null;
    }
}
