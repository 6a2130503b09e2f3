// Stand-in for the in-app purchase plug-in's purchase-update sender; billing is not rebuilt here.
package billing;

import java.util.ArrayList;

public final class PurchaseEvents {
    public final ArrayList args = new ArrayList();
    public final Sink sink;

    public PurchaseEvents(Sink sink) {
        this.sink = sink;
    }

    public interface Sink {
        void send(Object message);
    }
}
