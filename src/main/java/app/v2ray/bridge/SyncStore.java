package app.v2ray.bridge;

import data.SyncDao;

/** The sync tasks' store: its items, what flushes them, and the clock they are scheduled by. */
public final class SyncStore {
    public final SyncDao dao;
    public final Flusher flusher;
    public final Clock clock;

    public SyncStore(SyncDao dao, Flusher flusher, Clock clock) {
        this.dao = dao;
        this.flusher = flusher;
        this.clock = clock;
    }

    public interface Flusher {
        void flush();
    }

    public interface Clock {
        long now();
    }
}
