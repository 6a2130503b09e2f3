package e2

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handler of the device channel (case 9, holding the activity). No device method is named
 * anywhere in the app, so every call answers notImplemented.
 */
class DeviceChannelHandler(val kind: Int, val target: Any) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
