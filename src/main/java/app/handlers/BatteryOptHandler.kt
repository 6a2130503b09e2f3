/*
 * Answers two method-channel calls about battery optimization: one reports whether PowerManager
 * already ignores optimizations for this package, the other opens the system dialog that asks the
 * user for that exemption. Both read the application context from the binding's target cast to
 * VpnPlugin, and reply with a NO_CONTEXT error when it is null. handle returns true once it has
 * replied, and false, without replying, for any other method name.
 */
package app.handlers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import app.vpn.ServiceCallback
import app.vpn2.VpnPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class BatteryOptHandler(private val binding: ServiceCallback) : MethodHandler {

    override fun handle(
        method: String,
        call: MethodCall,
        result: MethodChannel.Result,
    ): Boolean {
        return when (method) {
            "checkBatteryOptimization" -> {
                val context = (binding.target as VpnPlugin).applicationContext
                if (context == null) {
                    result.error("NO_CONTEXT", "Application context unavailable", null)
                    // Returning from inside the when exits handle itself, so the method still
                    // counts as handled after the error reply.
                    return true
                }

                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val isIgnoring = powerManager.isIgnoringBatteryOptimizations(context.packageName)
                Log.v("BatteryOptHandler", "Battery optimization status: isIgnoring=$isIgnoring")
                result.success(isIgnoring)
                true
            }

            "requestBatteryOptimizationExemption" -> {
                val context = (binding.target as VpnPlugin).applicationContext
                if (context == null) {
                    result.error("NO_CONTEXT", "Application context unavailable", null)
                    return true
                }

                try {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:${context.packageName}")
                        // The activity is started from the application context rather than an
                        // Activity, and Android requires FLAG_ACTIVITY_NEW_TASK in that case.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(intent)
                    Log.i("BatteryOptHandler", "Opened battery optimization exemption dialog")
                    // True means only that the dialog was launched, not that the user granted the
                    // exemption.
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("BatteryOptHandler", "Failed to open battery optimization settings", e)
                    result.error("FAILED", "Failed to open settings: ${e.message}", null)
                }
                true
            }

            else -> false
        }
    }

}
