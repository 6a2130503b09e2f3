package app.vpn;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.renrolix.mori_vpn_plugin.vpn.RenroLixService;

import java.io.FileInputStream;

/**
 * Keeps the kill-switch tunnel drained while block mode lasts: every packet is read and dropped,
 * so nothing leaves the device. It ends when block mode ends or the tunnel is closed or replaced.
 */
public final class BlockModeRunnable implements Runnable {

    public final int kind;
    public final RenroLixService service;

    public BlockModeRunnable(int kind, RenroLixService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        ParcelFileDescriptor tun = service.tunInterface;
        if (tun == null) return;
        // Not closed here: the descriptor belongs to the service.
        FileInputStream in = new FileInputStream(tun.getFileDescriptor());
        byte[] packet = new byte[32767];
        try {
            while (service.blockMode && service.tunInterface == tun) {
                if (in.read(packet) < 0) Thread.sleep(100);
            }
        } catch (Exception e) {
            Log.v("RenroLixService", "Block mode drain ended: " + e.getMessage());
        }
    }
}
