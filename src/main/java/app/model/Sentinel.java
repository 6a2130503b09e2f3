/*
 * A marker class with no fields. equals accepts any Sentinel and returns ObjectsUtil.equal(null,
 * null), and hashCode hashes a one-null array, so every instance shares one hash. The int
 * constructor ignores its argument.
 */
package app.model;

import java.util.Arrays;

public final class Sentinel {

    public static final Sentinel EMPTY = new Sentinel(0);

    public Sentinel() {
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Sentinel)) {
            return false;
        }
        Sentinel o = (Sentinel) other;
        o.getClass();
        return ObjectsUtil.equal(null, null);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{null});
    }

    public Sentinel(int variant) {
    }
}
