/*
 * Starts a libbox proxy service inside an Android VpnService, either from explicit Hysteria2
 * arguments or from a backend config map. Each start path resolves the server host, runs
 * Libbox.setup on basePath, wraps the VPN service and stop callback in a PlatformInterfaceImpl and
 * builds a JSON config. It then starts the service and stores it in boxService only if start
 * succeeds. The companion closeService undoes this: it closes the service, clears boxService and
 * platform, cancels the IO scope and finally invokes the given callback.
 */
package app.vpn

import android.net.VpnService
import android.util.Log
import app.func.Lambda0
import app.platform.PlatformInterfaceImpl
import app.proxy.ProxyConfigHelper
import app.vpn.config.ProxyConfigBuilder
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

@Suppress("deprecation")
class TunnelClient(
    private val basePath: String,
    private val vpnService: VpnService,
    private val onStop: ServiceCallback
) {
    /**
     * IO-dispatched scope that closeService cancels; a cancelled scope cancels anything later
     * launched in it, so it is not usable again after closing.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Replaced on every start path before the box service is created, and reset to null by
     * closeService.
     */
    private var platform: PlatformInterfaceImpl? = null
    /**
     * Null until startBoxService succeeds, and null again after closeService.
     */
    var boxService: BoxService? = null

    /**
     * Pre-resolves the hostname (preferring IPv4) when Salamander obfuscation is enabled.
     * Returns the address to connect to and the original hostname (null when nothing was resolved).
     */
    private fun resolveHost(serverHost: String, obfsPassword: String?): Pair<String, String?> {
        if (obfsPassword == null) {
            return Pair(serverHost, null)
        }

        val ip = try {
            val addresses = InetAddress.getAllByName(serverHost)
            // Takes the first IPv4 address if there is one, otherwise the first address of any
            // family; a host with only an IPv6 record therefore yields that IPv6 literal.
            val resolved = addresses.firstOrNull { it is Inet4Address } ?: addresses.firstOrNull()
            // An empty or null result is turned into an exception, so callers never receive a
            // missing address.
            resolved?.hostAddress ?: throw Exception("No IP addresses found for $serverHost")
        } catch (e: Exception) {
            Log.e("LibboxClient", "Failed to resolve $serverHost: ${e.message}")
            // Rethrown after logging, so both start paths stop before Libbox.setup or any platform
            // object is created.
            throw e
        }

        Log.i("LibboxClient", "Pre-resolved hostname -> [IP]")
        return Pair(ip, serverHost)
    }

    private fun setupLibbox() {
        val setupOptions = SetupOptions().apply {
            // basePath serves as both the base and the working path, while temporary files go
            // under basePath/temp.
            setBasePath(basePath)
            setWorkingPath(basePath)
            val tempDir = File(basePath, "temp")
            // mkdirs creates the temp directory and any missing parents before its path is handed
            // to libbox.
            tempDir.mkdirs()
            setTempPath(tempDir.absolutePath)
        }
        Libbox.setup(setupOptions)
    }

    /**
     * Starts Hysteria2 from explicit arguments in the same resolve, setup, platform, config and
     * start order as the Hysteria2 branch of startWithConfig. Unlike that branch, it passes
     * tlsServerName and insecure through with no defaults applied.
     */
    fun startHysteria2(
        serverHost: String,
        port: Int,
        password: String,
        obfsPassword: String?,         // Salamander obfuscation
        tlsServerName: String?,
        insecure: Boolean,
        certHash: String?,
    ) {
        android.util.Log.i("LibboxClient", "Starting Hysteria2 Tor client")
        android.util.Log.d("LibboxClient", "Speed limit: unlimited (Tor mode)")

        if (obfsPassword != null) {
            android.util.Log.d("LibboxClient", "Salamander obfuscation: ENABLED (anti-blocking mode)")
        }

        try {
            // Resolution runs first, so a DNS failure throws before any libbox state changes.
            val (serverAddress, originalHost) = resolveHost(serverHost, obfsPassword)

            setupLibbox()
            // A fresh platform replaces any earlier one, and Libbox.newService receives it next.
            platform = PlatformInterfaceImpl(vpnService, onStop)

            val configJson = ProxyConfigBuilder.buildProxyConfig(
                serverHost = serverAddress,
                insecure = insecure,
                password = password,
                obfsPassword = obfsPassword,
                originalHost = originalHost,
                tlsServerName = tlsServerName,
                port = port,
                certHash = certHash,
            )

            startBoxService(configJson)
            android.util.Log.i("LibboxClient", "Hysteria2 Tor client started successfully")
        } catch (e: Exception) {
            android.util.Log.e("LibboxClient", "Failed to start Hysteria2 Tor client", e)
            // Logged and rethrown, so the caller handles the failed start; boxService is not
            // assigned on this path.
            throw e
        }
    }

    private fun startBoxService(configJson: String) {
        android.util.Log.i("LibboxClient", "Creating libbox service")
        // Builds the service from the JSON config and the platform most recently stored by the
        // caller.
        val service = Libbox.newService(configJson, platform)
        try {
            // If start throws, the half-built service is closed before rethrowing, so boxService
            // is only ever assigned a started service.
            service.start()
        } catch (e: Exception) {
            service.close()
            throw e
        }
        boxService = service
    }

    /**
     * Start VPN tunnel with configuration from backend:
     * VLESS/Reality when that config is present, Hysteria2 otherwise.
     */
    fun startWithConfig(config: Map<String, Any?>) {
        // Check if VLESS/Reality config is present
        val vlessConfig = config["vless_reality"] as? Map<String, Any?>

        // Only a vless_reality entry that is a map selects the VLESS/Reality path; an entry of any
        // other type is ignored and the Hysteria2 path runs instead.
        if (vlessConfig != null) {
            android.util.Log.i("LibboxClient", "Using VLESS/Reality config from backend")

            // The six fields from here to reality_short_id are required. The first one that is
            // missing or has the wrong type throws IllegalArgumentException before any network or
            // libbox work.
            val relayHost = (vlessConfig["relay_host"] as? String)
                ?: throw IllegalArgumentException("relay_host is required")
            // Any Number is accepted and truncated by toInt, so 443.0 becomes 443.
            val relayPort = (vlessConfig["relay_port"] as? Number)?.toInt()
                ?: throw IllegalArgumentException("relay_port is required")
            val uuid = (vlessConfig["uuid"] as? String)
                ?: throw IllegalArgumentException("uuid is required")
            val tlsSni = (vlessConfig["tls_sni"] as? String)
                ?: throw IllegalArgumentException("tls_sni is required")
            val realityPublicKey = (vlessConfig["reality_public_key"] as? String)
                ?: throw IllegalArgumentException("reality_public_key is required")
            val realityShortId = (vlessConfig["reality_short_id"] as? String)
                ?: throw IllegalArgumentException("reality_short_id is required")
            // flow and fingerprint fall back to an empty string and "random" when they are absent
            // or not strings.
            val flow = (vlessConfig["flow"] as? String) ?: ""
            val fingerprint = (vlessConfig["fingerprint"] as? String) ?: "random"

            android.util.Log.i("LibboxClient", "Starting VLESS/Reality client")
            val resolvedIp = try {
                val addresses = InetAddress.getAllByName(relayHost)
                val resolved = addresses.firstOrNull { it is Inet4Address } ?: addresses.firstOrNull()
                resolved?.hostAddress ?: throw Exception("No IP addresses found for $relayHost")
            } catch (e: Exception) {
                android.util.Log.e("LibboxClient", "Failed to resolve server: ${e.message}")
                android.util.Log.e("LibboxClient", "Failed to start VLESS/Reality client", e)
                throw e
            }

            try {
                android.util.Log.i("LibboxClient", "Server address resolved")

                // Setup Libbox with basePath
                setupLibbox()
                platform = PlatformInterfaceImpl(vpnService, onStop)

                // Unlike the Hysteria2 paths, this config gets only the resolved IP and no
                // original hostname; the server name comes from tls_sni instead.
                val configJson = ProxyConfigHelper.buildVlessRealityConfig(
                    serverHost = resolvedIp,
                    port = relayPort,
                    uuid = uuid,
                    tlsSni = tlsSni,
                    publicKey = realityPublicKey,
                    shortId = realityShortId,
                    flow = flow,
                    fingerprint = fingerprint
                )

                // Start Libbox service
                startBoxService(configJson)

                android.util.Log.i("LibboxClient", "VLESS/Reality client started successfully")
            } catch (e: Exception) {
                android.util.Log.e("LibboxClient", "Failed to start VLESS/Reality client", e)
                throw e
            }

            return // VLESS config handled, don't process Hysteria2 below
        }

        // Debug logging for speed value
        val speedMbps = config["h2_speed_mbps"]
        android.util.Log.d("LibboxClient", "h2_speed_mbps raw value: $speedMbps (type: ${speedMbps?.javaClass?.simpleName})")

        // The speed may arrive as an Int or a Double (50.0 becomes 50); any other type, including
        // Long, leaves h2SpeedMbps null.
        val h2SpeedMbps = when (speedMbps) {
            is Int -> speedMbps
            is Double -> speedMbps.toInt()
            else -> null
        }

        // The port is used only if it is an Int; a missing value or any other numeric type falls
        // back to 8888.
        val h2Port = (config["h2_port"] as? Int) ?: 8888

        // Server password from backend
        val h2Password = (config["h2_password"] as? String)
            ?: throw IllegalArgumentException("h2_password is required from backend")

        // Obfuscation and TLS configuration from backend
        val obfsPassword = config["obfs_password"] as? String
        val tlsServerName = config["tls_server_name"] as? String
        val tlsInsecure = config["tls_insecure"] as? Boolean
        val tlsCertHash = config["tls_cert_hash"] as? String

        val serverHost = (config["host"] as? String)
            ?: throw IllegalArgumentException("No host found in config")

        val hasObfuscation = obfsPassword != null

        // Apply defaults for missing fields
        val effectiveTlsServerName = when {
            hasObfuscation -> tlsServerName
            tlsServerName != null -> tlsServerName
            else -> "www.apple.com"  // Default if not provided
        }
        val effectiveTlsInsecure = if (hasObfuscation) {
            tlsInsecure ?: false
        } else {
            true  // Default: skip cert verify for non-obfuscated
        }

        // Zero or negative speeds are logged as unlimited, yet the raw value is still passed to
        // buildTunConfig.
        val speedInfo = if (h2SpeedMbps != null && h2SpeedMbps > 0) "$h2SpeedMbps Mbps" else "unlimited"
        val obfsInfo = if (hasObfuscation) " + Salamander obfs (anti-blocking)" else ""
        val tlsInfo = if (effectiveTlsInsecure) "insecure" else "secure"

        // Warn if insecure TLS is being used
        if (effectiveTlsInsecure) {
            android.util.Log.w("LibboxClient", "SECURITY: TLS certificate validation is disabled for this connection")
        }

        android.util.Log.i("LibboxClient", "Using Hysteria2 protocol with $speedInfo speed$obfsInfo, TLS: $tlsInfo")

        android.util.Log.d("LibboxClient", "Starting libbox Hysteria2 client")
        android.util.Log.d("LibboxClient", "Speed limit: ${h2SpeedMbps ?: "unlimited"} Mbps")

        if (hasObfuscation) {
            android.util.Log.d("LibboxClient", "Salamander obfuscation: ENABLED")
        }

        try {
            val (serverAddress, originalHost) = resolveHost(serverHost, obfsPassword)

            setupLibbox()
            platform = PlatformInterfaceImpl(vpnService, onStop)

            // buildTunConfig receives the effective TLS values and the optional speed, whereas
            // startHysteria2 uses buildProxyConfig without a speed.
            val configJson = ProxyConfigBuilder.buildTunConfig(
                serverHost = serverAddress,
                port = h2Port,
                password = h2Password,
                speedMbps = h2SpeedMbps,
                obfsPassword = obfsPassword,
                originalHost = originalHost,
                tlsServerName = effectiveTlsServerName,
                tlsInsecure = effectiveTlsInsecure,
                tlsCertHash = tlsCertHash,
            )

            startBoxService(configJson)
            android.util.Log.i("LibboxClient", "Hysteria2 client started successfully")
        } catch (e: Exception) {
            android.util.Log.e("LibboxClient", "Failed to start Hysteria2 client", e)
            throw e
        }
    }

    companion object {
        /**
         * Closes the box service, releases the client's state and scope, then notifies [onClosed].
         */
        fun closeService(service: BoxService, client: TunnelClient, onClosed: Lambda0<*>) {
            // Close errors are logged and swallowed, so the client state is still reset and
            // onClosed still runs when close fails.
            try {
                service.close()
                Log.i("LibboxClient", "Box service closed")
            } catch (e: Exception) {
                Log.e("LibboxClient", "Error closing box service", e)
            }
            // Clearing boxService and platform lets a later start create fresh ones, although the
            // scope stays cancelled.
            client.boxService = null
            client.platform = null
            client.scope.cancel()
            Log.i("LibboxClient", "Libbox client cleanup complete")
            // onClosed runs last, after all state has been cleared, and any exception it throws
            // propagates to the caller of closeService.
            onClosed.invoke()
        }
    }
}
