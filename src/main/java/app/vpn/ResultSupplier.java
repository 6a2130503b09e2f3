package app.vpn;

import android.content.Context;
import android.util.Log;

import app.func.Lambda0;

import com.renrolix.mori_vpn_plugin.vpn.RenroLixService;

import lang.Unit;
import share.ContextHolder;
import strings.ShareProviderNames;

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
                int flags = RenroLixService.DEFAULT_FLAGS;
                Log.i("RenroLixService", "Libbox stopped gracefully");
                ((CountDownLatch) second).countDown();
                return Unit.INSTANCE;
            }
            default: {
                ContextHolder holder = (ContextHolder) second;
                Context ctx = holder.activityContext != null ? holder.activityContext : holder.context;
                String packageName = ctx.getPackageName();
                return ShareProviderNames.concat(packageName, ".flutter.share_provider");
            }
        }
    }
}
