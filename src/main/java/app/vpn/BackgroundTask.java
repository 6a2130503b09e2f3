package app.vpn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renrolix.mori_vpn_plugin.vpn.RenroLixService;

import io.sentry.ILogger;
import io.sentry.ISentryExecutorService;
import io.sentry.Scopes;
import io.sentry.SpanContext;
import io.sentry.android.core.AppState;
import io.sentry.android.ndk.NdkScopeObserver;
import io.sentry.android.replay.capture.BufferCaptureStrategy;
import io.sentry.cache.PersistingScopeObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import listeners.ListenerHolder;
import sync.SyncCallbackHolder;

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
                    int flags = RenroLixService.DEFAULT_FLAGS;
                    boolean completed = ((CountDownLatch) observer).await(2L, TimeUnit.SECONDS);
                    if (!completed) {
                        Log.w("RenroLixService", "Libbox stop timed out after 2s, proceeding anyway");
                    }
                    new Handler(Looper.getMainLooper()).post(new ServiceStopRunnable(0, (RenroLixService) file));
                    return;
                }
                case 1: {
                    ((SyncCallbackHolder) observer).callback.onResult((ArrayList) file);
                    return;
                }
                case 2: {
                    Scopes scopes = (Scopes) observer;
                    ISentryExecutorService executor = (ISentryExecutorService) file;
                    Scopes.b(scopes, executor);
                    return;
                }
                case 3: {
                    AppState appState = (AppState) observer;
                    ILogger logger = (ILogger) file;
                    AppState.a(appState, logger);
                    return;
                }
                case 4: {
                    NdkScopeObserver ndkObserver = (NdkScopeObserver) observer;
                    SpanContext spanCtx = (SpanContext) file;
                    NdkScopeObserver.e(ndkObserver, spanCtx);
                    return;
                }
                case 5: {
                    NdkScopeObserver ndkObserver = (NdkScopeObserver) observer;
                    String value = (String) file;
                    NdkScopeObserver.c(ndkObserver, value);
                    return;
                }
                case 6: {
                    File f = (File) observer;
                    BufferCaptureStrategy strategy = (BufferCaptureStrategy) file;
                    BufferCaptureStrategy.b(f, strategy);
                    return;
                }
                case 7: {
                    PersistingScopeObserver ndkObserver = (PersistingScopeObserver) observer;
                    Map extra = (Map) file;
                    PersistingScopeObserver.e(ndkObserver, extra);
                    return;
                }
                case 8: {
                    PersistingScopeObserver ndkObserver = (PersistingScopeObserver) observer;
                    Collection value = (Collection) file;
                    PersistingScopeObserver.d(ndkObserver, value);
                    return;
                }
                default: {
                    ListenerHolder.Entry entry = (ListenerHolder.Entry) observer;
                    entry.listener.notify(file);
                    return;
                }
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }
}
