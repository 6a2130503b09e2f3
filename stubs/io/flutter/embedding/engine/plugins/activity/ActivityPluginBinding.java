// Stand-in for Flutter's io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
    /**
     * Flutter's ActivityPluginBinding is an interface offering `getActivity()`; here the activity
     * is a public field.
     */
    public final Activity activity;
    private final List<ActivityResultListener> listeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public void addActivityResultListener(ActivityResultListener listener) {
        listeners.add(listener);
    }

    /** True when a listener handled the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (ActivityResultListener listener : new ArrayList<>(listeners)) {
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }
}
