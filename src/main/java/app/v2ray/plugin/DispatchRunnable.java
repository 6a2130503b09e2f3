package app.v2ray.plugin;

import android.graphics.Typeface;

import app.channel.MethodCallArgs;
import app.channel.MethodResultCallback;
import app.fonts.FontRequester;
import app.store.AppConfigStore;

import io.sentry.Breadcrumb;
import io.sentry.ILogger;
import io.sentry.SentryLevel;
import io.sentry.android.core.AppState;
import io.sentry.android.core.internal.util.SentryFrameMetricsCollector;
import io.sentry.android.ndk.NdkScopeObserver;
import io.sentry.cache.PersistingScopeObserver;
import io.sentry.protocol.User;

/**
 * A single Runnable type serves several callbacks. The opcode picks the call and fixes the runtime
 * types expected for target and argument; a mismatched pair fails with ClassCastException.
 */
public final class DispatchRunnable implements Runnable {

  public final Object target;
  public final Object argument;
  public final int opcode;

  public DispatchRunnable(Object target, int opcode, Object argument) {
    this.opcode = opcode;
    this.target = target;
    this.argument = argument;
  }

  @Override
  public final void run() {
    switch (opcode) {
      case 0:
         {
          final MethodCallArgs call = (MethodCallArgs) target;
          final MethodResultCallback result = (MethodResultCallback) argument;

          // Failures while reading arguments or creating the config are reported as -1 instead of
          // being thrown. The two casts above are outside the try.
          try {
                      final String config = (String) call.get("config");
                      final String remark = (String) call.get("url");
                      int status = AppConfigStore.getInstance().createConfig(config,remark);
                      result.success(status);
                  } catch (final Exception ignored) {
                      result.success(-1);
                  }

          break;
        }
      case 1:
        AppState.b((AppState) target, (AppState.LifecycleObserver) argument);
        break;
      case 2:
        SentryFrameMetricsCollector.a((SentryFrameMetricsCollector) target, (ILogger) argument);
        break;
      case 3:
        NdkScopeObserver.d((NdkScopeObserver) target, (Breadcrumb) argument);
        break;
      case 4:
        NdkScopeObserver.a((NdkScopeObserver) target, (User) argument);
        break;
      case 5:
        PersistingScopeObserver.k((PersistingScopeObserver) target, (SentryLevel) argument);
        break;
      case 6:
        PersistingScopeObserver.n((PersistingScopeObserver) target, (Breadcrumb) argument);
        break;
      default:
        ((FontRequester.Callback) target).onFontRetrieved((Typeface) argument);
        break;
    }
  }
}
