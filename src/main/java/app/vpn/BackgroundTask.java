/*
 * Waits, off the main thread, for a stop signal to arrive and then hands the service shutdown back
 * to the main thread. Only kind 0 does anything. It waits up to two seconds on a CountDownLatch
 * and then posts a ServiceStopRunnable to the main looper.
 */
package app.vpn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renrolix.mori_vpn_plugin.vpn.RenroLixService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BackgroundTask implements Runnable {

    public final int kind;
    public final Object first;
    public final Object second;

    public BackgroundTask(Object observer, int kind, Object file) {
        this.kind = kind;
        this.first = observer;
        this.second = file;
    }

    @Override
    public final void run() {
        try {
            int kind = this.kind;
            Object observer = this.first;
            Object file = this.second;

            switch (kind) {
                case 0: {
                    // The wait is bounded so a stop that never reports back cannot hang shutdown.
                    // With or without the count-down, control reaches the post below after at most
                    // two seconds.
                    boolean completed = ((CountDownLatch) observer).await(2L, TimeUnit.SECONDS);
                    if (!completed) {
                        Log.w("RenroLixService", "Libbox stop timed out after 2s, proceeding anyway");
                    }
                    new Handler(Looper.getMainLooper()).post(new ServiceStopRunnable(0, (RenroLixService) file));
                    return;
                }
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Throws the caught Throwable unchanged while the compiler treats it as unchecked. This lets
     * run(), which cannot declare checked exceptions, pass on an InterruptedException from await
     * as it is.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }
}
