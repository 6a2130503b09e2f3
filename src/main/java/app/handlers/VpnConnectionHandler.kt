/*
 * Dispatches Flutter method-channel calls by name to VPN work: sending start, block or disconnect
 * intents to the tunnel service, reporting status, clearing or dumping the encrypted preference
 * store, and handing slow lookups to background threads. Each branch that needs a context gets the
 * application context from binding.target cast to VpnPlugin. It replies with an error code when
 * that context is null. The companion's heartbeat check reads a timestamp from a separate
 * preference file, and the snapshot branch reuses it.
 */
package app.handlers

import android.content.Context
import android.content.Intent
import android.util.Log
import app.secure.SecurePreferences
import app.vpn.ServiceCallback
import app.vpn.VpnTaskRunnable
import app.vpn2.VpnPlugin
import app.vpn2.VpnStatusStreamHandler
import com.renrolix.mori_vpn_plugin.vpn.RenroLixService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import services.ServiceIntents
import vpn.tunnel.ConnectionTaskRunnable
import java.io.File

/**
 * Handles VPN connection management method calls.
 * 
 * This handler processes the following method calls:
 * - getActiveConnectionInfo: Retrieve active connection info (on a background thread)
 * - clearSavedConnectionState: Clear saved VPN connection parameters
 * - disconnect: Stop the VPN connection, or switch to block mode (default)
 * - getStatus: Get current VPN status
 * - connect: Establish VPN connection (async)
 * - debugGetSharedPreferencesSnapshot: Generate diagnostic snapshot
 */
class VpnConnectionHandler(@JvmField val binding: ServiceCallback) : MethodHandler {

    companion object {
        private const val TAG = "VpnConnectionHandler"

        /**
         * Check if heartbeat is fresh (VPN service is running).
         */
        @JvmStatic
        fun isHeartbeatFresh(context: Context): Boolean {
            // Any exception while reading the heartbeat preferences is logged and counted as not
            // fresh, so callers only ever see a Boolean.
            val result = try {
                val prefs = context.getSharedPreferences("mori_vpn_heartbeat", Context.MODE_PRIVATE)
                // A missing timestamp defaults to 0, so now minus 0 is far above 10,000 and the
                // check yields false. A heartbeat written 8,000 ms ago yields true, and one
                // written 12,000 ms ago yields false.
                val lastHeartbeat = prefs.getLong("last_heartbeat", 0)
                val now = System.currentTimeMillis()
                (now - lastHeartbeat) < 10_000 // 10 seconds stale threshold
            } catch (e: Exception) {
                Log.e(TAG, "Failed to check heartbeat", e)
                false
            }
            Log.v(TAG, "VPN check: heartbeatFresh=$result")
            return result
        }
    }

    /**
     * Returns false without touching result when the method name is not one of the six handled
     * here. Otherwise it returns true after replying or after handing result to a background task.
     */
    override fun handle(method: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        when (method) {
            "getActiveConnectionInfo" -> {
                // The reply is left to the runnable, which receives this handler and result, so
                // handle returns before any answer is sent.
                Thread(ConnectionTaskRunnable(this, 6, result)).start()
            }
            
            "clearSavedConnectionState" -> {
                try {
                    val ctx = (binding.target as VpnPlugin).applicationContext
                    if (ctx == null) {
                        result.error("NO_CONTEXT", "Application context unavailable", null)
                        return true
                    }

                    val prefs = SecurePreferences.getPrefs(ctx)
                    // commit writes synchronously and returns whether the write succeeded, which
                    // picks between the true reply and CLEAR_FAILED. clear removes every key in
                    // the secure store.
                    val success = prefs.edit().clear().commit()

                    if (success) {
                        result.success(true)
                    } else {
                        result.error("CLEAR_FAILED", "Failed to clear preferences", null)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception while clearing connection state", e)
                    result.error("ERROR", "Failed to clear state: ${e.message}", null)
                }
            }
            
            "disconnect" -> {
                val appCtx = (binding.target as VpnPlugin).applicationContext
                if (appCtx == null) {
                    result.error("NO_CTX", "No context", null)
                    return true
                }
                
                // A missing or null enableBlockMode falls back to true, so a bare disconnect call
                // switches the service to block mode instead of stopping it.
                val blockModeArg = call.argument("enableBlockMode") as Boolean?
                val enableBlockMode = blockModeArg ?: true

                // Both paths target the same service class and differ in the action string. The
                // block-mode intent also carries an assigned address and an empty DNS server list
                // as extras.
                if (enableBlockMode) {
                    val blockIntent = Intent(appCtx, RenroLixService::class.java)
                    blockIntent.setAction("com.renrolix.mori_vpn_plugin.vpn.BLOCK_MODE")
                    blockIntent.putExtra("assignedIp", "10.255.255.1")
                    blockIntent.putExtra("dnsServers", arrayListOf<String>())
                    ServiceIntents.start(appCtx, blockIntent)
                } else {
                    val disconnectIntent = Intent(appCtx, RenroLixService::class.java)
                    disconnectIntent.setAction("com.renrolix.mori_vpn_plugin.vpn.DISCONNECT")
                    ServiceIntents.start(appCtx, disconnectIntent)
                }
                
                // The reply goes out as soon as the intent is dispatched, so success does not mean
                // the service has acted on it.
                result.success(null)
            }
            
            "getStatus" -> {
                val status = mapOf("status" to VpnStatusStreamHandler.currentStatus)
                result.success(status)
            }
            
            "connect" -> {
                val ctx = (binding.target as VpnPlugin).applicationContext
                if (ctx == null) {
                    result.error("NO_CTX", "No context", null)
                    return true
                }
                
                // A config that is present but not a map makes this cast throw. Only an absent or
                // null value gets the BAD_ARGS reply.
                val config = call.argument("config") as Map<*, *>?
                if (config == null) {
                    result.error("BAD_ARGS", "Missing config", null)
                    return true
                }
                
                // The connect work runs on a new thread. The true reply that follows is sent at
                // once and confirms only that the task was launched, not that the tunnel is up.
                Thread(VpnTaskRunnable(ctx, 11, config)).start()
                result.success(true)
            }
            
            "debugGetSharedPreferencesSnapshot" -> {
                try {
                    val ctx = (binding.target as VpnPlugin).applicationContext
                    if (ctx == null) {
                        result.error("NO_CONTEXT", "No context", null)
                        return true
                    }

                    val prefs = SecurePreferences.getPrefs(ctx)

                    // The path is built from the data directory and feeds only the existence, size
                    // and modification-time fields of the snapshot.
                    val securePrefsFile = File(ctx.dataDir, "shared_prefs/mori_vpn_secure_state.xml")
                    
                    val sensitiveKeyNames = setOf(
                        "access_code",
                        "session_id",
                        "h2_tor_password",
                        "password",
                        "h2_password",
                        "obfs_password",
                        "tls_cert_hash"
                    )
                    
                    val allRaw = prefs.getAll()
                    val preferences: MutableMap<String, Any?> = LinkedHashMap(allRaw.size)
                    for (entry in allRaw.entries) {
                        val key = entry.key
                        var value = entry.value
                        if (sensitiveKeyNames.isNotEmpty()) {
                            for (sensitive in sensitiveKeyNames) {
                                // Matching is exact apart from case: PASSWORD or Session_Id are
                                // masked, while a key such as wifi_password is returned unchanged.
                                if (key.equals(sensitive, ignoreCase = true)) {
                                    value = "[REDACTED]"
                                    break
                                }
                            }
                        }
                        preferences[key] = value
                    }

                    // Stays unknown if the package lookup throws. A null versionName is passed
                    // through as null.
                    var appVersion: String? = "unknown"
                    try {
                        val pm = ctx.packageManager
                        appVersion = pm.getPackageInfo(ctx.packageName, 0).versionName
                    } catch (e: Exception) {
                        // keep "unknown"
                    }

                    // Size and modification time fall back to 0 when the file is absent.
                    // vpnServiceRunning comes from the heartbeat timestamp, not from querying the
                    // service.
                    val snapshot = mapOf(
                        "prefsName" to "mori_vpn_secure_state",
                        "encrypted" to true,
                        "prefsReachable" to true,
                        "storagePath" to securePrefsFile.absolutePath,
                        "fileExists" to securePrefsFile.exists(),
                        "fileSize" to (if (securePrefsFile.exists()) securePrefsFile.length() else 0L),
                        "fileLastModified" to (if (securePrefsFile.exists()) securePrefsFile.lastModified() else 0L),
                        "connectionData" to preferences,
                        "vpnServiceRunning" to isHeartbeatFresh(ctx),
                        "currentStatus" to VpnStatusStreamHandler.currentStatus,
                        "packageName" to ctx.packageName,
                        "appVersion" to appVersion
                    )

                    Log.v(TAG, "Generated secure preferences diagnostic snapshot")
                    result.success(snapshot)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to generate diagnostic snapshot", e)
                    result.error("ERROR", "Failed to get snapshot: ${e.message}", null)
                }
            }
            
            else -> return false
        }
        // Every handled branch ends here or in an early return true, error replies included, so
        // true means the call was taken, not that it succeeded.
        return true
    }
}
