package vpn.tunnel;

import app.vpn.ContextRunnable;

import android.content.Context;
import android.util.Log;

import ui.ChangeNotifier;

import com.jalnozo.v2ray.v2ray.services.V2rayVPNService;

import io.flutter.plugin.platform.p_2;
import io.sentry.android.core.internal.util.AndroidConnectionStatusProvider;
import io.sentry.android.core.performance.AppStartMetrics;
import io.sentry.android.replay.screenshot.PixelCopyStrategy;
import io.sentry.flutter.SentryFlutterReplayRecorder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import work.ScheduledTask;

import app.core.AppConfigStore;
import app.config.ConfigUrlHolder;
import app.config.V2rayConfig;

/**
 * Another runnable that dispatches on taskId. Case 0 receives a DelayMonitor and acts on its outer
 * service.
 */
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
                // Any throwable, including one from a null current config, ends the check
                // silently.
                try {
                    Long netDelay = AppConfigStore.getInstance().getLatency();
                    // A latency in (0, maxDelay] is healthy and ends the check. Zero or negative
                    // values count as invalid, as does anything above the limit.
                    if (netDelay.longValue() > 0L && netDelay.longValue() <= ConfigUrlHolder.maxDelay) {
                        return;
                    }
                    Log.w("V2rayVPNService", "High/invalid delay (" + netDelay + ") - evaluating failovers...");
                    V2rayConfig current = v2rayVPNService.currentConfig;
                    String testUrlToUse = ConfigUrlHolder.testUrl;
                    if (testUrlToUse == null) {
                        testUrlToUse = "http://connectivitycheck.gstatic.com/generate_204";
                    }
                    AppConfigStore store = AppConfigStore.getInstance();
                    String configJson = current.configJson;
                    Long currentDelay = store.measureDelay(configJson, testUrlToUse);
                    // An unreachable current config loses against any working fallback.
                    long bestDelay;
                    // Example: if the current config measures -1, bestDelay becomes
                    // Long.MAX_VALUE, so a fallback at 300 ms wins.
                    if (currentDelay.longValue() > 0L) {
                        bestDelay = currentDelay.longValue();
                    } else {
                        bestDelay = Long.MAX_VALUE;
                    }
                    V2rayConfig best = current;
                    ArrayList<V2rayConfig> arrayList = ConfigUrlHolder.fallbacks;
                    if (arrayList != null) {
                        Iterator<V2rayConfig> it = arrayList.iterator();
                        while (it.hasNext()) {
                            V2rayConfig candidate = it.next();
                            Long delay = AppConfigStore.getInstance().measureDelay(candidate.configJson, testUrlToUse);
                            // A candidate must be strictly faster than the best so far. On a tie,
                            // the current config or the earlier candidate is kept.
                            if (delay.longValue() > 0L && delay.longValue() < bestDelay) {
                                bestDelay = delay.longValue();
                                best = candidate;
                            }
                        }
                    }
                    // This is a reference comparison, so switching happens only when a fallback
                    // object was picked.
                    if (best != current) {
                        Log.i("V2rayVPNService", "Failing over to better config (delay=" + bestDelay + ")");
                        try {
                            // A failed stop is ignored so that start is still attempted. The
                            // service and the holder point at best even if start then fails.
                            AppConfigStore.getInstance().stop();
                        } catch (Exception stopE) {
                        }
                        v2rayVPNService.currentConfig = best;
                        ConfigUrlHolder.active = best;
                        try {
                            AppConfigStore.getInstance().start(best);
                        } catch (Exception e) {
                        }
                    }
                    return;
                } catch (Throwable th) {
                    return;
                }
            case 1:
                // Core size 0 with keep-alive 0 lets the single worker exit once the queue drains.
                // Each run builds a new executor.
                ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
                threadPoolExecutor.execute(new ContextRunnable(3, (Context) obj));
                return;
            case 2:
                ((ChangeNotifier) obj).invalidateOptionsMenu();
                return;
            case 3:
                ((p_2) obj).h(false);
                return;
            case 4:
                AndroidConnectionStatusProvider.a((AndroidConnectionStatusProvider) obj);
                return;
            case 5:
                AppStartMetrics.b((AppStartMetrics) obj);
                return;
            case 6:
                PixelCopyStrategy.d((PixelCopyStrategy) obj);
                return;
            case 7:
                SentryFlutterReplayRecorder.d((SentryFlutterReplayRecorder) obj);
                return;
            default:
                ((ScheduledTask) obj).execute();
                return;
        }
    }
}
