package app.relay

import android.content.Context
import android.util.Log
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages a local Hysteria2 proxy running in libbox.
 *
 * Builds a sing-box JSON config that connects to the relay server
 * via Hysteria2 outbound, and exposes a local mixed (SOCKS5+HTTP) inbound.
 */
class RelayProxyManager(private val context: Context) {

    companion object {
        private const val TAG = "RelayProxyManager"

        var INSTANCE: RelayProxyManager? = null
    }

    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var service: BoxService? = null
    private var platformHandler: PlatformHandler? = null
    var running = false

    /**
     * Start a Hysteria2 proxy to the relay server.
     *
     * @param serverHost relay server IP or hostname
     * @param serverPort Hysteria2 port on relay
     * @param localPort port to expose as mixed proxy
     * @param password authentication password
     * @param obfsPassword obfuscation password
     */
    suspend fun startProxy(
        serverHost: String,
        serverPort: Int,
        localPort: Int,
        password: String,
        obfsPassword: String
    ): Boolean = withContext(Dispatchers.IO) {
        // A repeat call returns true without comparing arguments, so a different server or port is
        // ignored until stopProxy runs.
        if (running) {
            Log.w(TAG, "Proxy already running")
            return@withContext true
        }

        try {
            // Resolve the relay host ourselves (preferring IPv4) and pass
            // the raw IP in the config.
            val resolvedHost = try {
                val addresses = java.net.InetAddress.getAllByName(serverHost)
                // Prefer an IPv4 address and fall back to the first address of any family.
                val ipv4 = addresses.firstOrNull { it is java.net.Inet4Address }
                    ?: addresses.firstOrNull()
                ipv4?.hostAddress ?: throw Exception("No IP addresses found for $serverHost")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to resolve relay: ${e.message}")
                // Rethrown so the outer catch calls stopProxy and returns false.
                throw e
            }
            Log.i(TAG, "Resolved relay domain -> [IP]")
            Log.i(TAG, "Starting relay proxy: [relay]:$serverPort -> 127.0.0.1:$localPort (Hysteria2+Salamander)")

            // Step 1: Setup libbox.
            val basePath = context.cacheDir.absolutePath
            val setupOptions = SetupOptions().apply {
                setBasePath(basePath)
                setWorkingPath(basePath)
                setTempPath(File(basePath, "relay_temp").apply { mkdirs() }.absolutePath)
            }
            // Setup runs on every start, with cacheDir as the base and working path.
            Libbox.setup(setupOptions)

            // Step 2: Create BoxService with the platform handler.
            val platformHandler = PlatformHandler()
            // Stored before the service exists, so stopProxy and the handler field refer to the
            // same instance.
            this@RelayProxyManager.platformHandler = platformHandler
            val config = buildConfig(resolvedHost, serverHost, serverPort, password, localPort, obfsPassword)
            val service = Libbox.newService(config, platformHandler)

            // Step 3: Start the service.
            try {
                service.start()
            } catch (e: Exception) {
                service.close()
                throw e
            }

            // Service and running are set only after start() returns, so a throwing start leaves
            // both unset.
            this@RelayProxyManager.service = service
            running = true
            Log.i(TAG, "Relay proxy started successfully")
            return@withContext true

        } catch (e: Exception) {
            Log.e(TAG, "Failed to start relay proxy", e)
            stopProxy()
            return@withContext false
        }
    }

    /**
     * Stop and clean up the proxy service.
     */
    suspend fun stopProxy() = withContext(Dispatchers.IO) {
        if (!running && service == null) {
            Log.d(TAG, "Proxy not running")
            return@withContext
        }
        try {
            Log.i(TAG, "Stopping relay proxy")
            // If close throws, the fields below keep their values and only the error is logged.
            service?.close()
            service = null
            platformHandler = null
            running = false
            Log.i(TAG, "Relay proxy stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping relay proxy", e)
        }
    }

    /**
     * Stop the proxy in the background.
     */
    fun cleanup() {
        // Fire-and-forget on the IO scope; SupervisorJob keeps one failed stop from cancelling
        // later launches.
        scope.launch { stopProxy() }
    }

    // Minimal sing-box config: Hysteria2 outbound + mixed inbound.
    private fun buildConfig(
        resolvedHost: String,
        originalHost: String,
        serverPort: Int,
        password: String,
        localPort: Int,
        obfsPassword: String
    ): String {
        val config = JSONObject().apply {
            // Log at info level with timestamps.
            put("log", JSONObject().apply {
                put("level", "info")
                put("timestamp", true)
            })

            // Local mixed proxy inbound.
            put("inbounds", JSONArray().apply {
                put(JSONObject().apply {
                    put("type", "mixed")
                    put("tag", "proxy-in")
                    // Loopback only, so the mixed proxy cannot be reached from other devices.
                    put("listen", "127.0.0.1")
                    put("listen_port", localPort)
                })
            })

            // Hysteria2 outbound.
            // server: resolved IP.
            // server_name: original relay host (used for TLS).
            put("outbounds", JSONArray().apply {
                put(JSONObject().apply {
                    put("type", "hysteria2")
                    put("tag", "relay-out")
                    // The IP resolved in startProxy, so libbox does not resolve the relay host
                    // again.
                    put("server", resolvedHost)
                    put("server_port", serverPort)
                    put("password", password)
                    put("obfs", JSONObject().apply {
                        put("type", "salamander")
                        put("password", obfsPassword)
                    })
                    put("tls", JSONObject().apply {
                        put("enabled", true)
                        // Verification stays on, so the certificate must match server_name, not
                        // the raw IP.
                        put("insecure", false)
                        put("server_name", originalHost)
                        // Hysteria2 runs over QUIC, hence the h3 ALPN.
                        put("alpn", JSONArray().apply { put("h3") })
                    })
                })
            })

            // Route everything through the hysteria2 outbound.
            put("route", JSONObject().apply {
                // Must equal the outbound tag "relay-out" above, or routing has no final target.
                put("final", "relay-out")
            })
        }
        return config.toString(2)
    }

    // Platform interface handed to libbox.
    class PlatformHandler : PlatformInterface {
        /**
         * Null and empty returns leave these platform features unused.
         */
        override fun localDNSTransport(): LocalDNSTransport? = null

        override fun systemCertificates(): StringIterator? = null

        override fun useProcFS(): Boolean = false
        override fun underNetworkExtension(): Boolean = false
        override fun clearDNSCache() {}

        override fun getInterfaces(): NetworkInterfaceIterator? {
            // Return an empty iterator rather than null.
            return object : NetworkInterfaceIterator {
                /**
                 * Empty iterator reports no interfaces.
                 */
                override fun hasNext(): Boolean = false
                override fun next(): NetworkInterface? = null
            }
        }

        override fun autoDetectInterfaceControl(fd: Int) {
        }

        override fun findConnectionOwner(
            ipProtocol: Int, sourceAddress: String, sourcePort: Int,
            destinationAddress: String, destinationPort: Int
        ): Int = -1

        /**
         * The config has no tun inbound; -1 signals that no descriptor is provided.
         */
        override fun openTun(options: TunOptions?): Int = -1
        override fun packageNameByUid(uid: Int) = ""
        override fun readWIFIState(): WIFIState? = null
        override fun uidByPackageName(packageName: String?): Int = -1
        override fun writeLog(message: String?) {
            android.util.Log.d("Libbox", message ?: "")
        }
    }

}
