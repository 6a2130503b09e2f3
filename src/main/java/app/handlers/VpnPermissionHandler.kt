/*
 * Asks Android for VPN consent on Flutter's behalf and replies with a Boolean. VpnService.prepare
 * returns null when consent already exists, and the handler then replies at once. Otherwise it
 * launches the consent screen with request code 1001 and keeps the reply in pendingResult until
 * the host passes the activity result to handleActivityResult. Without that forwarding, the
 * pending reply is never sent.
 */
package app.handlers

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import app.vpn.ServiceCallback
import app.vpn.ServiceFactoryProvider
import app.vpn2.VpnPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handles VPN permission requests with pending result tracking.
 */
class VpnPermissionHandler(
    private val activityBinding: ServiceFactoryProvider,
    private val appBinding: ServiceCallback
) : MethodHandler {
    
    /**
     * A single slot: a second request made before the first is answered overwrites it, so only the
     * latest request receives the activity result.
     */
    var pendingResult: MethodChannel.Result? = null
    
    override fun handle(method: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        when (method) {
            "requestPermission" -> {
                val instance = activityBinding.service as VpnPlugin
                // Prefers the Activity and falls back to the application context; prepare accepts
                // either.
                val context = instance.activityPlugin ?: (appBinding.target as VpnPlugin).applicationContext
                
                if (context == null) {
                    result.error("NO_CTX", "No context", null)
                    return true
                }
                
                val intent = VpnService.prepare(context)
                if (intent == null) {
                    // Permission already granted
                    result.success(true)
                } else {
                    // Need to request permission
                    val ctx = instance.activityPlugin
                    // startActivityForResult needs an Activity, so when only the application
                    // context exists and consent is still required, the reply is false without
                    // asking.
                    if (ctx != null) {
                        pendingResult = result
                        ctx.startActivityForResult(intent, 1001)
                    } else {
                        result.success(false)
                    }
                }
                
                return true
            }
        }
        return false
    }

    /**
     * The consent screen's answer (request 1001) goes to the pending request: true when the
     * person allowed the VPN. Other requests are not this handler's.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != 1001) return false
        // The safe call lets a result for 1001 arrive with nothing pending without failing.
        pendingResult?.success(resultCode == Activity.RESULT_OK)
        // Cleared so that a repeated result for 1001 cannot reply twice to the same request.
        pendingResult = null
        return true
    }
}
