package vpn.tunnel;

import android.util.Log;

import com.jalnozo.v2ray.v2ray.services.V2rayVPNService;

/**
 * Runs one of several unrelated tasks, picked by taskId. The target must have the type its case
 * casts to, or run throws ClassCastException.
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
        }
    }
}
