/*
 * Holds a source that lists sync items and a processor that takes one item together with an
 * attempt number. The class stores the two and calls neither of them.
 */
package app.v2ray.bridge;

import java.util.List;

import sync.SyncItem;

/** Hands each item of a source to a processor. */
public final class ItemSyncer {
    public final Source source;
    public final Processor processor;

    public ItemSyncer(Source source, Processor processor) {
        this.source = source;
        this.processor = processor;
    }

    public interface Source {
        List<SyncItem> items();
    }

    public interface Processor {
        void process(SyncItem item, int attempt);
    }
}
