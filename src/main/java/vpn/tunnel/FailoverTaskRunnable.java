/*
 * Checks the tunnel's latency. When it is missing or above a threshold, it measures the current
 * config and every failover config against a test URL and switches to the fastest one that works.
 * Only taskId 0 does anything, and its target must be a V2rayVPNService.DelayMonitor whose outer
 * service holds the current config. A switch stops the core, records the new config on the service
 * and in the shared holder, then starts it, and disconnects if that start fails. Any Throwable
 * ends the check without a log.
 */
package vpn.tunnel;

import android.util.Log;

import com.jalnozo.v2ray.v2ray.services.V2rayVPNService;

import java.util.ArrayList;
import java.util.Iterator;

import store.AppConfigStore;
import app.config.ConfigUrlHolder;
import app.config.V2rayConfig;

public final class FailoverTaskRunnable implements Runnable {
    public final int taskId;
    public final Object target;

    public FailoverTaskRunnable(int i, Object obj) {
        this.taskId = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        int i = this.taskId;
        Object obj = this.target;
        switch (i) {
            case 0:
                final V2rayVPNService v2rayVPNService = ((V2rayVPNService.DelayMonitor) obj).outer;
                try {
                    Long netDelay = AppConfigStore.getInstance().getLatency();
                    // Latency counts as healthy only when it is positive and at most the
                    // threshold. With a threshold of 1000, 800 returns here, while 0, a negative
                    // value or 1500 go on to the failover check.
                    if (netDelay.longValue() > 0L && netDelay.longValue() <= ConfigUrlHolder.failoverThresholdMs) {
                        return;
                    }
                    Log.w("V2rayVPNService", "High/invalid delay (" + netDelay + ") - evaluating failovers...");
                    V2rayConfig current = v2rayVPNService.currentConfig;
                    String testUrlToUse = ConfigUrlHolder.testUrl;
                    // A null test URL falls back to a connectivity-check endpoint that answers
                    // 204.
                    if (testUrlToUse == null) {
                        testUrlToUse = "http://connectivitycheck.gstatic.com/generate_204";
                    }
                    AppConfigStore store = AppConfigStore.getInstance();
                    String configJson = current.configJson;
                    Long currentDelay = store.measureDelay(configJson, testUrlToUse);
                    // An unreachable current config loses against any working fallback.
                    long bestDelay;
                    if (currentDelay.longValue() > 0L) {
                        bestDelay = currentDelay.longValue();
                    } else {
                        bestDelay = Long.MAX_VALUE;
                    }
                    V2rayConfig best = current;
                    ArrayList<V2rayConfig> arrayList = ConfigUrlHolder.failoverConfigs;
                    if (arrayList != null) {
                        Iterator<V2rayConfig> it = arrayList.iterator();
                        while (it.hasNext()) {
                            V2rayConfig candidate = it.next();
                            Long delay = AppConfigStore.getInstance().measureDelay(candidate.configJson, testUrlToUse);
                            // The comparison is strict and only positive delays count. With
                            // current at 900 and candidates at 400, 400 and 300, best ends on the
                            // 300 one. A tie keeps the earlier pick, so the current config wins a
                            // tie.
                            if (delay.longValue() > 0L && delay.longValue() < bestDelay) {
                                bestDelay = delay.longValue();
                                best = candidate;
                            }
                        }
                    }
                    // This is a reference comparison. When no candidate beats the current delay,
                    // including when every candidate fails, nothing is stopped or restarted.
                    if (best != current) {
                        Log.i("V2rayVPNService", "Failing over to better config (delay=" + bestDelay + ")");
                        try {
                            // A failed stop is ignored so that start is still attempted. The
                            // service disconnects when best then fails to start.
                            AppConfigStore.getInstance().stop();
                        } catch (Exception stopE) {
                        }
                        // Both references are updated before start, so they already name best even
                        // if start then throws.
                        v2rayVPNService.currentConfig = best;
                        ConfigUrlHolder.activeConfig = best;
                        try {
                            AppConfigStore.getInstance().start(best);
                        } catch (Exception e) {
                            // A start refused because a stop ended the check leaves that stop to report.
                            if (!Thread.currentThread().isInterrupted()) v2rayVPNService.disconnect();
                        }
                    }
                    return;
                } catch (Throwable th) {
                    return;
                }
        }
    }
}
