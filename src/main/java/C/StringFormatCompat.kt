package C

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handler of the wallet channel. No wallet method is named anywhere in the app, so every call
 * answers notImplemented.
 */
class StringFormatCompat : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
