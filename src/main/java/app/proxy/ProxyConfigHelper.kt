/*
 * Builds the sing-box configuration for a VLESS tunnel with Reality. The outbound is assembled as
 * a JSONObject from the given server, user and TLS values, then handed to
 * ProxyConfigBuilder.tunConfig, which returns the configuration text.
 */
package app.proxy

import app.vpn.config.ProxyConfigBuilder
import org.json.JSONObject

/**
 * Builds the sing-box configuration of a VLESS/Reality tunnel.
 */
class ProxyConfigHelper {
    companion object {
        /**
         * The outbound carries the tag "proxy", and tunConfig's result is returned unchanged.
         */
        fun buildVlessRealityConfig(
            serverHost: String,
            port: Int,
            uuid: String,
            tlsSni: String,
            publicKey: String,
            shortId: String,
            flow: String,
            fingerprint: String,
        ): String = ProxyConfigBuilder.tunConfig(JSONObject().apply {
            put("type", "vless")
            put("tag", "proxy")
            put("server", serverHost)
            put("server_port", port)
            put("uuid", uuid)
            // An empty flow leaves the key out rather than sending an empty value.
            if (flow.isNotEmpty()) put("flow", flow)
            put("tls", JSONObject().apply {
                put("enabled", true)
                put("server_name", tlsSni)
                // TLS uses uTLS with the given fingerprint, plus Reality with the server's public
                // key and short id; server_name carries the SNI.
                put("utls", JSONObject().put("enabled", true).put("fingerprint", fingerprint))
                put("reality", JSONObject().put("enabled", true).put("public_key", publicKey).put("short_id", shortId))
            })
        })
    }
}
