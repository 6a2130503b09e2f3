// Stand-in for Flutter's io.flutter.embedding.engine.plugins.FlutterPlugin.
package io.flutter.embedding.engine.plugins;

import android.content.Context;
import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /**
     * Flutter's binding gives its values through getter methods; this stub exposes two public
     * fields.
     */
    final class FlutterPluginBinding {
        public final Context applicationContext;
        public final BinaryMessenger binaryMessenger;

        public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
            this.applicationContext = applicationContext;
            this.binaryMessenger = binaryMessenger;
        }
    }
}
