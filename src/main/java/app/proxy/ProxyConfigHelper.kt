package app.proxy

/**
 * Builds the sing-box configuration of a VLESS/Reality tunnel.
 */
class ProxyConfigHelper {
    companion object {
    }
}
