/*
 * A Lambda0 callback that, for kind 0, logs a graceful libbox stop and counts down the stored
 * CountDownLatch. That count-down releases a waiter such as BackgroundTask kind 0; any other kind
 * returns null.
 */
package app.vpn;

import android.util.Log;

import app.func.Lambda0;

import kotlin.Unit;

import java.util.concurrent.CountDownLatch;

public final class ResultSupplier implements Lambda0 {

    public final int kind;
    public final Object field;

    public ResultSupplier(int kind, Object second) {
        this.kind = kind;
        this.field = second;
    }

    @Override
    public final Object invoke() {
        Object second = this.field;
        switch (kind) {
            case 0: {
                Log.i("RenroLixService", "Libbox stopped gracefully");
                ((CountDownLatch) second).countDown();
                return Unit.INSTANCE;
            }
        }
        return null;
    }
}
