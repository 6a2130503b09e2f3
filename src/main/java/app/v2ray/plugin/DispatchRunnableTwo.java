package app.v2ray.plugin;

import android.view.View;

import app.channel.MethodCallArgs;
import app.channel.MethodResultCallback;
import app.config.ConfigUrlHolder;
import app.engine.EnginePlugin;
import app.replay.ReplayFrameCodec;

import io.sentry.IScopes;
import io.sentry.ReplayRecording;
import io.sentry.android.core.AnrIntegration;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.android.core.SystemEventsBreadcrumbsIntegration;
import io.sentry.android.ndk.NdkScopeObserver;
import io.sentry.android.replay.ReplayCache;
import io.sentry.android.replay.screenshot.PixelCopyStrategy;
import io.sentry.android.replay.util.PersistableLinkedList;
import io.sentry.android.replay.viewhierarchy.ViewHierarchyNode;

public final class DispatchRunnableTwo implements Runnable {

  public final Object target;
  public final Object argument;
  public final Object extra;
  public final int opcode;

  /**
   * The constructor takes target, argument, extra and then the opcode, unlike DispatchRunnable,
   * which puts the opcode second.
   */
  public DispatchRunnableTwo(Object arg1, Object arg2, Object arg3, int opcode) {
    this.opcode = opcode;
    this.target = arg1;
    this.argument = arg2;
    this.extra = arg3;
  }

  @Override
  public final void run() {
    // The opcode fixes the runtime types expected for all three objects. A mismatched set fails
    // with ClassCastException.
    switch (opcode) {
      case 0:
          {
              final MethodCallArgs call = (MethodCallArgs) target;
              final MethodResultCallback result = (MethodResultCallback) argument;
              final EnginePlugin.Binding binding = (EnginePlugin.Binding) extra;
              try {
                  // The url is stored in a static field before encode runs, and it stays set even
                  // if encode then throws.
                  ConfigUrlHolder.url = (String) call.get("url");
                  int status = ReplayFrameCodec.encode(binding.applicationContext);
                  result.success(status);
              } catch (final Exception ignored) {
                  // -1 signals failure, so the result is answered on both paths.
                  result.success( -1);
              }

              break;
          }
      case 1:
        AnrIntegration.a((AnrIntegration) target, (IScopes) argument, (SentryAndroidOptions) extra);
        break;
      case 2:
        SystemEventsBreadcrumbsIntegration.a((SystemEventsBreadcrumbsIntegration) target, (IScopes) argument, (SentryAndroidOptions) extra);
        break;
      case 3:
        NdkScopeObserver.b((NdkScopeObserver) target, (String) argument, (String) extra);
        break;
      case 4:
        PixelCopyStrategy.a((PixelCopyStrategy) target, (ViewHierarchyNode) argument, (View) extra);
        break;
      default:
        // Every opcode other than 0 to 4, including negative ones, ends up here.
        PersistableLinkedList.h((PersistableLinkedList) target, (ReplayRecording) argument, (ReplayCache) extra);
        break;
    }
  }
}
