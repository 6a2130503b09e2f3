/*
 * Builds sing-box JSON configurations. Both public builders pass their arguments to hysteria2,
 * which makes the single outbound tagged "proxy". tunConfig then wraps that outbound with a tun
 * inbound, a direct outbound and a route whose final target is the outbound's tag. The TLS server
 * name is tlsServerName when it is set and originalHost otherwise. buildProxyConfig passes a null
 * speed, so its config never carries a speed limit.
 */
package app.vpn.config

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the sing-box configurations of the Hysteria2 tunnel and of the block-mode tunnel.
 */
class ProxyConfigBuilder {
    companion object {
        /** Hysteria2 over Tor: the tunnel through a Hysteria2 outbound, speed unlimited. */
        fun buildProxyConfig(
            serverHost: String,
            insecure: Boolean,
            password: String,
            obfsPassword: String?,
            originalHost: String?,
            tlsServerName: String?,
            port: Int,
            certHash: String?,
        ): String = tunConfig(
            hysteria2(serverHost, port, password, null, obfsPassword, tlsServerName ?: originalHost, insecure, certHash)
        )

        /** Hysteria2: the tunnel through a Hysteria2 outbound, with the speed limit when one is given. */
        fun buildTunConfig(
            serverHost: String,
            port: Int,
            password: String,
            speedMbps: Int?,
            obfsPassword: String?,
            originalHost: String?,
            tlsServerName: String?,
            tlsInsecure: Boolean,
            tlsCertHash: String?,
        ): String = tunConfig(
            hysteria2(serverHost, port, password, speedMbps, obfsPassword, tlsServerName ?: originalHost, tlsInsecure, tlsCertHash)
        )

        private fun hysteria2(
            server: String, port: Int, password: String, speedMbps: Int?, obfsPassword: String?,
            serverName: String?, insecure: Boolean, certHash: String?,
        ) = JSONObject().apply {
            put("type", "hysteria2")
            put("tag", "proxy")
            put("server", server)
            put("server_port", port)
            put("password", password)
            // Only a positive speed sets a limit, and it is the same in both directions: 50 gives
            // up_mbps 50 and down_mbps 50, while null, 0 or -5 leave both keys out.
            if (speedMbps != null && speedMbps > 0) {
                put("up_mbps", speedMbps)
                put("down_mbps", speedMbps)
            }
            if (obfsPassword != null) {
                put("obfs", JSONObject().put("type", "salamander").put("password", obfsPassword))
            }
            put("tls", JSONObject().apply {
                put("enabled", true)
                put("insecure", insecure)
                // When both tlsServerName and originalHost are null, server_name is left out of
                // the TLS object.
                if (serverName != null) put("server_name", serverName)
                // The hash is wrapped as a one-element array. With null the key is absent and only
                // the insecure flag governs certificate checks.
                if (certHash != null) put("certificate_public_key_sha256", JSONArray().put(certHash))
                put("alpn", JSONArray().put("h3"))
            })
        }

        /** The whole config: every app's traffic from the tun inbound to [outbound]. */
        internal fun tunConfig(outbound: JSONObject): String = JSONObject().apply {
            put("log", JSONObject().put("level", "info").put("timestamp", true))
            put("inbounds", JSONArray().put(JSONObject().apply {
                put("type", "tun")
                put("tag", "tun-in")
                // The tun gets a /30 IPv4 address and a /126 IPv6 address.
                put("address", JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
                put("mtu", 1400)
                put("auto_route", true)
                put("stack", "system")
            }))
            put("outbounds", JSONArray().put(outbound).put(JSONObject().put("type", "direct").put("tag", "direct")))
            // route.final reads the outbound's "tag" with getString, so an outbound without a tag
            // makes this throw JSONException. The hysteria2 outbound always has the tag "proxy".
            put("route", JSONObject().put("final", outbound.getString("tag")).put("auto_detect_interface", true))
        }.toString(2)
    }
}
