package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plug-ins, registered with each engine that FlutterActivity builds.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new app.vpn2.VpnPlugin());
        flutterEngine.getPlugins().add(new app.v2ray.plugin.V2rayPlugin());
    }
}
