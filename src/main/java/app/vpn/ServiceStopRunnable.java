package app.vpn;

import android.app.Service;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.renrolix.mori_vpn_plugin.vpn.RenroLixService;

/**
 * The end of stopTunnel once libbox has stopped: closes the stopped tunnel's tun, then, unless a new
 * tunnel started meanwhile, reports disconnected and leaves the foreground.
 */
public final class ServiceStopRunnable implements Runnable {

    public final int kind;
    public final RenroLixService service;
    private final ParcelFileDescriptor tun;

    public ServiceStopRunnable(int kind, RenroLixService service) {
        this.kind = kind;
        this.service = service;
        this.tun = service.tunInterface;
    }

    @Override
    public final void run() {
        try {
            if (tun != null) tun.close();
        } catch (Throwable ignored) {
        }
        if (service.running.get()) {
            Log.i("RenroLixService", "Stopped tunnel closed; the tunnel started since stays");
            return;
        }
        service.tunInterface = null;
        RenroLixService.broadcastStatus("disconnected");
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        Log.i("RenroLixService", "Tunnel stopped and cleanup complete");
    }
}
