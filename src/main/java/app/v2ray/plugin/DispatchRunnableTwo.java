/*
 * Runnable that, for opcode 0, copies the url argument of a MethodCall into
 * ConfigUrlHolder.testUrl. It then calls ReplayFrameCodec.encode with the binding's application
 * context and sends the returned int to the Result. target, argument and extra must be the call,
 * the result and the FlutterPluginBinding.
 */
package app.v2ray.plugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import app.config.ConfigUrlHolder;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import core.ReplayFrameCodec;

public final class DispatchRunnableTwo implements Runnable {

  public final Object target;
  public final Object argument;
  public final Object extra;
  public final int opcode;

  public DispatchRunnableTwo(Object arg1, Object arg2, Object arg3, int opcode) {
    this.opcode = opcode;
    this.target = arg1;
    this.argument = arg2;
    this.extra = arg3;
  }

  @Override
  public final void run() {
    // Any opcode other than 0 does nothing, and no Result is answered.
    switch (opcode) {
      case 0:
          {
              final Map call = (Map) ((MethodCall) target).arguments;
              final MethodChannel.Result result = (MethodChannel.Result) argument;
              final FlutterPlugin.FlutterPluginBinding binding = (FlutterPlugin.FlutterPluginBinding) extra;
              try {
                  // The static field is set before encode runs and stays set whether encode
                  // succeeds or throws.
                  ConfigUrlHolder.testUrl = (String) call.get("url");
                  int status = ReplayFrameCodec.encode(binding.applicationContext);
                  result.success(status);
              } catch (final Exception ignored) {
                  // Exceptions, including cast failures on the three objects, become a successful
                  // -1 rather than an error reply.
                  result.success( -1);
              }

              break;
          }
    }
  }
}
