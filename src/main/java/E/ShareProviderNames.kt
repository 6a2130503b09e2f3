package E

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handler of the signing channel (case 12). No signing method is named anywhere in the app, so
 * every call answers notImplemented.
 */
class ShareProviderNames(val kind: Int) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
