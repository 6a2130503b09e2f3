/*
 * Serves libbox as its platform inside the VPN service. When the core asks for a tunnel, openTun
 * builds one from the given tun options, stores it on the service when the service is a
 * RenroLixService, runs the callback and returns the descriptor to the core.
 * autoDetectInterfaceControl protects the core's own sockets from the tunnel. The remaining
 * queries are answered with empty, null, false or -1.
 */
package app.platform

import android.net.VpnService
import android.util.Log
import app.vpn.ServiceCallback
import com.renrolix.mori_vpn_plugin.vpn.RenroLixService
import java.net.InetAddress
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

/**
 * libbox's platform for the VPN service: openTun builds and establishes the service's tunnel from
 * the tun options, hands it to the service, then runs [onOpen]; the core's own sockets are
 * protected from the tunnel.
 */
class PlatformInterfaceImpl(
    private val vpnService: VpnService,
    private val onOpen: ServiceCallback,
) : PlatformInterface {

    override fun openTun(options: TunOptions?): Int {
        val tunOptions = options ?: throw IllegalArgumentException("No tun options")
        val builder = vpnService.Builder()
            .setSession("Example Tunnel")
            .setMtu(tunOptions.getMTU())
        var ipv6 = false
        val addresses = tunOptions.getAddresses()
        while (addresses.hasNext()) {
            val (address, prefix) = addresses.next().split("/")
            builder.addAddress(InetAddress.getByName(address), prefix.toInt())
            ipv6 = ipv6 || address.contains(":")
        }
        // With auto-route, all IPv4 traffic goes through the tunnel; the IPv6 default route is
        // added only when an IPv6 address was added, since routes need an address of their family.
        if (tunOptions.getAutoRoute()) {
            builder.addRoute("0.0.0.0", 0)
            if (ipv6) builder.addRoute("::", 0)
        }
        // establish returns null when the app lacks VPN consent or has lost it, and that becomes
        // an exception for the core.
        val tun = builder.establish()
            ?: throw IllegalStateException("VPN permission not granted or revoked")
        (vpnService as? RenroLixService)?.tunInterface = tun
        Log.i("PlatformInterface", "TUN established")
        // Runs after the interface is stored on the service, so the callback can already use it.
        onOpen.invoke()
        return tun.fd
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        // Exempts the socket from the tunnel, so the core's own traffic to the server does not
        // loop back into it.
        vpnService.protect(fd)
    }

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun systemCertificates(): StringIterator? = null

    override fun useProcFS(): Boolean = false

    override fun underNetworkExtension(): Boolean = false

    override fun clearDNSCache() {}

    /**
     * Reports no network interfaces at all.
     */
    override fun getInterfaces(): NetworkInterfaceIterator = object : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = false
        override fun next(): NetworkInterface? = null
    }

    /**
     * Connections are never matched to an owning app; -1 is returned for every one.
     */
    override fun findConnectionOwner(
        ipProtocol: Int, sourceAddress: String, sourcePort: Int,
        destinationAddress: String, destinationPort: Int,
    ): Int = -1

    override fun packageNameByUid(uid: Int): String = ""

    override fun readWIFIState(): WIFIState? = null

    override fun uidByPackageName(packageName: String?): Int = -1

    override fun writeLog(message: String?) {
        Log.d("Libbox", message ?: "")
    }
}
