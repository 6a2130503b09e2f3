/*
 * Connects three Flutter calls to the relay proxy manager held by the VpnPlugin behind the
 * binding's service. Start checks five arguments, then calls startProxy inside the given scope and
 * replies once it returns. Stop calls cleanup inside the scope, and the running query answers at
 * once. When the manager is null, start and stop reply NOT_INIT, while the query replies false.
 * handle returns true as soon as it owns the name, so replies from launched work arrive after
 * handle has returned.
 */
package app.handlers

import android.util.Log
import app.vpn.ServiceHelperProvider
import app.vpn2.VpnPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope

/**
 * Handles relay proxy method calls.
 */
class RelayProxyHandler(
    private val binding: ServiceHelperProvider,
    private val scope: CoroutineScope
) : MethodHandler {
    
    /**
     * The cast runs before the method name is checked, so binding.service must be a VpnPlugin for
     * every call routed here, including names this handler does not own.
     */
    override fun handle(method: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        val instance = binding.service as VpnPlugin
        
        when (method) {
            "startRelayProxy" -> {
                // A missing key yields null, which replies BAD_ARGS and returns true through let;
                // only the first missing argument is reported. A value of the wrong type makes the
                // as cast throw instead of replying BAD_ARGS.
                val relayDomain = call.argument<Any>("relayDomain") as String?
                    ?: return result.error("BAD_ARGS", "Missing relayDomain", null).let { true }
                
                // The standard codec delivers Dart ints that fit 32 bits as Int and larger ones as
                // Long, so only ports in Int range pass this cast.
                val relayPort = call.argument<Any>("relayPort") as Int?
                    ?: return result.error("BAD_ARGS", "Missing relayPort", null).let { true }
                
                val password = call.argument<Any>("password") as String?
                    ?: return result.error("BAD_ARGS", "Missing password", null).let { true }
                
                val obfsPassword = call.argument<Any>("obfsPassword") as String?
                    ?: return result.error("BAD_ARGS", "Missing obfsPassword", null).let { true }
                
                val localPort = call.argument<Any>("localPort") as Int?
                    ?: return result.error("BAD_ARGS", "Missing localPort", null).let { true }
                
                // The manager is read once and captured by the coroutine, so a later change to
                // vpnManager does not affect a call already launched.
                val relayProxyManager = instance.vpnManager
                if (relayProxyManager == null) {
                    result.error("NOT_INIT", "RelayProxyManager not initialized", null)
                    return true
                }
                
                scope.launch {
                    try {
                        Log.i("RelayProxyHandler", "Starting relay proxy: $relayDomain:$relayPort -> 127.0.0.1:$localPort")
                        
                        // start runs inside withContext(Dispatchers.IO). The reply is sent only after start
                        // returns.
                        val success = withContext(Dispatchers.IO) {
                            relayProxyManager.startProxy(relayDomain, relayPort, localPort, password, obfsPassword)
                        }
                        
                        // Replies with whatever startProxy returned; an exception from it is
                        // caught below and turned into PROXY_ERROR, so each launch replies exactly
                        // once.
                        result.success(success)
                    } catch (e: Exception) {
                        Log.e("RelayProxyHandler", "Failed to start relay proxy", e)
                        result.error("PROXY_ERROR", "Failed to start relay proxy: ${e.message}", null)
                    }
                }
                
                return true
            }
            
            "stopRelayProxy" -> {
                val relayProxyManager = instance.vpnManager
                if (relayProxyManager == null) {
                    result.error("NOT_INIT", "RelayProxyManager not initialized", null)
                    return true
                }
                
                scope.launch {
                    try {
                        Log.i("RelayProxyHandler", "Stopping relay proxy")
                        // Unlike start, cleanup is not moved to Dispatchers.IO; it runs on the
                        // scope's own dispatcher.
                        relayProxyManager.cleanup()
                        result.success(true)
                    } catch (e: Exception) {
                        Log.e("RelayProxyHandler", "Failed to stop relay proxy", e)
                        result.error("PROXY_ERROR", "Failed to stop relay proxy: ${e.message}", null)
                    }
                }
                
                return true
            }
            
            "isRelayProxyRunning" -> {
                val relayProxyManager = instance.vpnManager
                if (relayProxyManager == null) {
                    result.success(false)
                    return true
                }
                
                // Read synchronously on the calling thread, without launching a coroutine.
                val isRunning = relayProxyManager.running
                result.success(isRunning)
                return true
            }
        }
        return false
    }
}
