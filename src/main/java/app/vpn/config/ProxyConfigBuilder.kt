package app.vpn.config

/**
 * Builds the sing-box configurations of the Hysteria2 tunnel and of the block-mode tunnel.
 */
class ProxyConfigBuilder {
    companion object {
    }
}
