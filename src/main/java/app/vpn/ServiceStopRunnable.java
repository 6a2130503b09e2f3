package app.vpn;

import android.app.Service;
import android.util.Log;

import com.renrolix.mori_vpn_plugin.vpn.RenroLixService;

/** The end of stopTunnel once libbox has stopped: closes the tun, reports disconnected, leaves the foreground. */
public final class ServiceStopRunnable implements Runnable {

    public final int kind;
    public final RenroLixService service;

    public ServiceStopRunnable(int kind, RenroLixService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            if (service.tunInterface != null) service.tunInterface.close();
        } catch (Throwable ignored) {
        }
        service.tunInterface = null;
        RenroLixService.broadcastStatus("disconnected");
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        Log.i("RenroLixService", "Tunnel stopped and cleanup complete");
    }
}
