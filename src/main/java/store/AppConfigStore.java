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

    /** The delay of a config in ms against url; -1 when it can't be measured or the check was stopped meanwhile. */
    public Long measureDelay(String json, String url) {
        try {
            long delay = Libv2ray.measureOutboundDelay(json, url);
            return Thread.currentThread().isInterrupted() ? -1L : delay;
        } catch (Exception e) {
            Log.w("AppConfigStore", "measureDelay failed => " + e);
            return -1L;
        }
    }

    /**
     * The running core's delay against ConfigUrlHolder.testUrl, or the health check's default URL
     * while none is set; -1 when none runs or it fails. The store is not held while measuring.
     */
    public Long getLatency() {
        V2RayPoint point;
        synchronized (this) {
            point = isCoreRunning() ? core : null;
        }
        if (point == null) return -1L;
        String url = ConfigUrlHolder.testUrl;
        try {
            return point.measureDelay(url != null ? url : "http://connectivitycheck.gstatic.com/generate_204");
        } catch (Exception e) {
            return -1L;
        }
    }

    /** A start from a stopped health check (its thread interrupted by the service's stop) is refused. */
    public synchronized void start(V2rayConfig config) throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException("the health check was stopped");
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
