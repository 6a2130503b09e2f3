package store;

import android.util.Log;

import app.config.ConfigUrlHolder;
import app.config.V2rayConfig;

import libv2ray.Libv2ray;
import libv2ray.V2RayPoint;

/** The V2Ray core manager: runs one core at a time and measures delays through configs. */
public final class AppConfigStore {
    private static final AppConfigStore INSTANCE = new AppConfigStore();
    private V2RayPoint core;

    public static AppConfigStore getInstance() {
        return INSTANCE;
    }

    /** The delay of a config in ms against url, -1 when it can't be measured. */
    public int createConfig(String config, String url) {
        return measureDelay(config, url).intValue();
    }

    public Long measureDelay(String json, String url) {
        try {
            return Libv2ray.measureOutboundDelay(json, url);
        } catch (Exception e) {
            Log.w("AppConfigStore", "measureDelay failed => " + e);
            return -1L;
        }
    }

    /** The running core's delay against ConfigUrlHolder.testUrl, -1 when none runs or it fails. */
    public synchronized Long getLatency() {
        if (!isCoreRunning()) return -1L;
        try {
            return core.measureDelay(ConfigUrlHolder.testUrl);
        } catch (Exception e) {
            return -1L;
        }
    }

    public synchronized void start(V2rayConfig config) throws Exception {
        stop();
        V2RayPoint point = Libv2ray.newV2RayPoint();
        point.setConfigureFileContent(config.configJson);
        point.runLoop();
        core = point;
    }

    public synchronized void stop() {
        if (core != null) core.stopLoop();
        core = null;
    }

    public synchronized boolean isCoreRunning() {
        return core != null && core.getIsRunning();
    }
}
