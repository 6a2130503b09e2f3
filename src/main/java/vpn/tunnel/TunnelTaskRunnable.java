package vpn.tunnel;

import android.util.Log;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.jalnozo.v2ray.v2ray.services.V2rayVPNService;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.sentry.android.core.internal.util.AndroidConnectionStatusProvider;
import io.sentry.flutter.SentryFlutterReplayRecorder;
import io.sentry.logger.LoggerBatchProcessor;

import ui.DeferredAction;

/**
 * Runs one of several unrelated tasks, picked by taskId. The target must have the type its case
 * casts to, or run throws ClassCastException. Any id above 6 goes to the Toolbar branch.
 */
public final class TunnelTaskRunnable implements Runnable {
    public final int taskId;
    public final Object target;

    public TunnelTaskRunnable(int i, Object obj) {
        this.taskId = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        int i = this.taskId;
        Object obj = this.target;
        switch (i) {
            case 0:
                V2rayVPNService v2rayVPNService = (V2rayVPNService) obj;
                try {
                    // Blocks this thread until tun2socks exits. It restarts only while the service
                    // still reports running, so a deliberate stop ends without a relaunch. An
                    // interrupt ends the wait with no restart.
                    v2rayVPNService.tun2socksProcess.waitFor();
                    if (v2rayVPNService.isRunning) {
                        Log.w("V2rayVPNService", "tun2socks exited unexpectedly. Restarting...");
                        v2rayVPNService.runTun2socks();
                    }
                } catch (InterruptedException e) {
                }
                return;
            case 1:
                ProcessLifecycleOwner processLifecycleOwner = (ProcessLifecycleOwner) obj;
                LifecycleRegistry registry = processLifecycleOwner.g;
                if (processLifecycleOwner.c == 0) {
                    processLifecycleOwner.d = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                // ON_STOP needs d, which is set together with ON_PAUSE above. If c is nonzero and
                // d is still false, nothing is dispatched.
                if (processLifecycleOwner.b == 0 && processLifecycleOwner.d) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    processLifecycleOwner.e = true;
                    return;
                }
                return;
            case 2:
                DeferredAction.perform((DeferredAction) obj);
                return;
            case 3:
                ((FlutterRenderer.c_2) obj).getClass();
                return;
            case 4:
                AndroidConnectionStatusProvider.d((AndroidConnectionStatusProvider) obj);
                return;
            case 5:
                SentryFlutterReplayRecorder.b((SentryFlutterReplayRecorder) obj);
                return;
            case 6:
                LoggerBatchProcessor.a((LoggerBatchProcessor) obj);
                return;
            default:
                ((Toolbar) obj).n();
                return;
        }
    }
}
