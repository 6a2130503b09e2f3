package app.handlers

import android.net.VpnService
import app.vpn.ServiceCallback
import app.vpn.ServiceFactoryProvider
import app.vpn2.VpnPlugin
import f2.j_2
import f2.k_2

/**
 * Handles VPN permission requests with pending result tracking.
 */
class VpnPermissionHandler(
    private val activityBinding: ServiceFactoryProvider,
    private val appBinding: ServiceCallback
) : MethodHandler {
    
    /**
     * Set only when the system consent screen is launched. That request is not answered inside
     * handle. A second request made before the first returns overwrites it.
     */
    var pendingResult: k_2? = null
    
    override fun handle(method: String, call: j_2, result: k_2): Boolean {
        when (method) {
            "requestPermission" -> {
                val instance = activityBinding.target as VpnPlugin
                // prepare() accepts the application context, but launching the consent screen
                // needs activityPlugin. Without it the request is answered with false.
                val context = instance.activityPlugin ?: (appBinding.target as VpnPlugin).applicationContext
                
                if (context == null) {
                    result.c("NO_CTX", "No context", null)
                    return true
                }
                
                val intent = VpnService.prepare(context)
                if (intent == null) {
                    // Permission already granted
                    result.b(true)
                } else {
                    // Need to request permission
                    val ctx = instance.activityPlugin
                    if (ctx != null) {
                        pendingResult = result
                        ctx.startActivityForResult(intent, 1001)
                    } else {
                        result.b(false)
                    }
                }
                
                return true
            }
        }
        return false
    }
}
