/*
 * Routes VPN method-channel calls either to RenroLixService through intents or to the "vpn_prefs"
 * SharedPreferences. startBlockMode and startBlockModeOnly both run startBlock, which sends a
 * BLOCK_MODE intent with the assigned IP and DNS servers through ServiceIntents.start.
 * stopBlockMode sends a DISCONNECT intent through plain startService. The other three calls only
 * store settings: excluded IPv4 routes, the kill-switch flag and its allowed domains. Each path
 * replies true on success or NO_CTX when the VpnPlugin has no application context, and unknown
 * names return false without replying.
 */
package app.handlers

import android.content.Context
import android.content.Intent
import app.vpn.ServiceCallback
import app.vpn2.VpnPlugin
import com.renrolix.mori_vpn_plugin.vpn.RenroLixService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import services.ServiceIntents

internal class VpnHandler(private val binding: ServiceCallback) : MethodHandler {

    override fun handle(
        method: String,
        call: MethodCall,
        result: MethodChannel.Result,
    ): Boolean {
        return when (method) {
            "startBlockMode" -> {
                startBlock(call, result); true
            }

            "startBlockModeOnly" -> {
                startBlock(call, result); true
            }

            "setExcludedRoutes" -> {
                val context = (binding.target as VpnPlugin).applicationContext
                if (context == null) {
                    result.error("NO_CTX", "No context", null);
                    return true
                }
                val ipv4 = (call.argument<List<*>>("ipv4") ?: emptyList<Any>())
                    .mapNotNull { it as? String }
                context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
                    .edit().putStringSet("excluded_ipv4", ipv4.toSet()).apply()
                result.success(true); true
            }

            "stopBlockMode" -> {
                val context = (binding.target as VpnPlugin).applicationContext
                if (context == null) {
                    result.error("NO_CTX", "No context", null);
                    return true
                }
                val intent = Intent(context, RenroLixService::class.java)
                intent.action = "com.renrolix.mori_vpn_plugin.vpn.DISCONNECT"
                context.startService(intent)
                result.success(true); true
            }

            "setKillSwitch" -> {
                val context = (binding.target as VpnPlugin).applicationContext
                if (context == null) {
                    result.error("NO_CTX", "No context", null);
                    return true
                }
                val enabled = call.argument<Boolean>("enabled") ?: false
                // A missing allowlist, or one without a "domains" list, stores an empty set and
                // replaces any domains saved earlier.
                val allow = call.argument<Map<String, Any>>("allowlist") ?: emptyMap()
                val domains = (allow["domains"] as? List<*>)?.mapNotNull { it as? String }
                    ?: emptyList()

                context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("killswitch_enabled", enabled)
                    .putStringSet("killswitch_domains", domains.toSet()).apply()
                result.success(true); true
            }

            "updateAllowlist" -> {
                val context = (binding.target as VpnPlugin).applicationContext
                if (context == null) {
                    result.error("NO_CTX", "No context", null)
                    return true
                }
                // Unlike setKillSwitch, this writes only the domains and leaves killswitch_enabled
                // as it was.
                val allow = call.argument<Map<String, Any>>("allowlist") ?: emptyMap()
                val domains = (allow["domains"] as? List<*>)?.mapNotNull { it as? String }
                    ?: emptyList()
                context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
                    .edit().putStringSet("killswitch_domains", domains.toSet()).apply()
                result.success(true); true
            }

            else -> false
        }
    }

    private fun startBlock(call: MethodCall, result: MethodChannel.Result) {
        val context = (binding.target as VpnPlugin).applicationContext
        if (context == null) {
            result.error("NO_CTX", "No context", null);
            return
        }
        // This default is used only when the caller omits assignedIp; a missing dnsServers list
        // becomes empty.
        val assignedIp = call.argument<String>("assignedIp") ?: "10.255.255.1"
        val dns = call.argument<List<*>>("dnsServers")?.mapNotNull { it as? String } ?: emptyList()
        val intent = Intent(context, RenroLixService::class.java)
        intent.action = "com.renrolix.mori_vpn_plugin.vpn.BLOCK_MODE"
        intent.putExtra("assignedIp", assignedIp)
        // The mapped list is copied into an ArrayList so it can be stored in the intent as a
        // Serializable extra.
        intent.putExtra("dnsServers", ArrayList(dns))
        ServiceIntents.start(context, intent)
        result.success(true)
    }

}
