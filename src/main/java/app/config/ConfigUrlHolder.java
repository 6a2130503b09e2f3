package app.config;

import java.util.ArrayList;

/**
 * The V2Ray plug-in's shared state: the connection's state and mode, the active config and its
 * fallbacks, and the options of the last start.
 */
public final class ConfigUrlHolder {
    public enum ConfigFlags { VPN_TUN, PROXY_ONLY }

    public enum ConnectionState { V2RAY_CONNECTED, V2RAY_CONNECTING, V2RAY_DISCONNECTED }

    /** What the notification shows of the app, as setAppInfo hands it on. */
    public static final class Settings {
        public int iconResId;
        public String appName;
    }

    public static volatile ConnectionState state = ConnectionState.V2RAY_DISCONNECTED;
    public static volatile ConfigFlags mode = ConfigFlags.VPN_TUN;
    public static volatile V2rayConfig activeConfig;
    public static volatile ArrayList<V2rayConfig> failoverConfigs;
    /** A connected latency above this, or none, lets the health check look for a faster config. */
    public static volatile long failoverThresholdMs = 1500;
    public static volatile long healthCheckIntervalMs = 30000;
    /** The URL that delays are measured against. */
    public static volatile String testUrl;
    public static volatile String disconnectLabel;
    public static volatile boolean showSpeedInNotification;
    public static volatile boolean allowInsecure;
    public static volatile boolean startRequested;
    public static volatile String kind;
    public static volatile String label;
    public static final Settings settings = new Settings();
}
