package paths;

import android.content.Context;

/** Answers the path requests of the Dart side from the app's context. */
public final class CacheDirProvider {
    public final Context context;

    public CacheDirProvider(Context context) {
        this.context = context;
    }
}
