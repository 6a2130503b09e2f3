package app.handlers

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Interface for handling method channel calls.
 * Each implementation handles specific method names.
 */
interface MethodHandler {
    /**
     * Handle a method call.
     * @param method The method name
     * @param call The method call carrying the arguments
     * @param result The callback to return results
     * @return true if the method was handled, false otherwise
     */
    fun handle(method: String, call: MethodCall, result: MethodChannel.Result): Boolean
}
