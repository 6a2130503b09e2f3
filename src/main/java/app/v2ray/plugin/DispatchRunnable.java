/*
 * Runnable that serves one method-channel request: with opcode 0, target is a MethodCall and
 * argument its Result. It reads the config and url arguments, passes them to
 * AppConfigStore.createConfig and sends back the int status that returns.
 */
package app.v2ray.plugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import store.AppConfigStore;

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
    // Any opcode other than 0 does nothing, and no Result is answered.
    switch (opcode) {
      case 0:
         {
          final Map call = (Map) ((MethodCall) target).arguments;
          final MethodChannel.Result result = (MethodChannel.Result) argument;

          try {
                      final String config = (String) call.get("config");
                      final String remark = (String) call.get("url");
                      int status = AppConfigStore.getInstance().createConfig(config,remark);
                      result.success(status);
                  } catch (final Exception ignored) {
                      // Any exception, including a failed cast of the arguments, is reported as a
                      // successful -1 instead of an error.
                      result.success(-1);
                  }

          break;
        }
    }
  }
}
