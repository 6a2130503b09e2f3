package holder;

import android.content.Context;

/**
 * Holds the context that an engine is built for.
 */
public final class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
