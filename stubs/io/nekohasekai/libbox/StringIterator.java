// Stand-in for the sing-box core's libbox (no registry serves it): only what the app calls.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public class StringIterator {
    private final Iterator<String> values;

    StringIterator(List<String> values) {
        this.values = values.iterator();
    }

    public boolean hasNext() {
        return values.hasNext();
    }

    public String next() {
        return values.next();
    }
}
