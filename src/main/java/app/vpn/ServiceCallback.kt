/*
 * Packs two callbacks into a single Lambda0, chosen by kind. Kind 0 treats target as the tunnel
 * service and runs its post-connect steps, then returns Unit. Any other kind casts target to
 * VpnPlugin and returns its applicationContext.
 */
package app.vpn

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import app.func.Lambda0
import app.vpn2.VpnPlugin
import com.renrolix.mori_vpn_plugin.vpn.RenroLixService

class ServiceCallback(private val kind: Int, @JvmField val target: Any) : Lambda0<Any?> {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val service = target as RenroLixService
            val TAG = "RenroLixService"
            val HEARTBEAT_INTERVAL_MS = 5000L
            try {
                service.writeHeartbeat()
                service.mainHandler.removeCallbacks(service.heartbeatRunnable)
                // Removing the callback before posting leaves a single pending heartbeat, so
                // repeated invocations don't stack runnables every 5000 ms.
                service.mainHandler.postDelayed(service.heartbeatRunnable, HEARTBEAT_INTERVAL_MS)
                Log.v(TAG, "Heartbeat started")
                RenroLixService.broadcastStatus("connected")
                val notificationHelper = service.notificationBuilder
                val notificationManager =
                    notificationHelper.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Posting under id 4242 replaces any notification already shown with that id, here
                // with the Connected text.
                notificationManager.notify(4242, notificationHelper.buildNotification("Connected"))
                Log.i(TAG, "Connection ready (TUN established)")
            } catch (e: Throwable) {
                Log.w(TAG, "Post-establish actions failed: ${e.message}")
            }
            Unit
        }
        else -> (target as VpnPlugin).applicationContext
    }
}
