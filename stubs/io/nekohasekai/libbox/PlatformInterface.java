// Stand-in for the sing-box core's libbox (no registry serves it): only what the app calls.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    LocalDNSTransport localDNSTransport();

    StringIterator systemCertificates();

    boolean useProcFS();

    boolean underNetworkExtension();

    void clearDNSCache();

    NetworkInterfaceIterator getInterfaces() throws Exception;

    void autoDetectInterfaceControl(int fd) throws Exception;

    int findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress,
            int destinationPort) throws Exception;

    /** Opens the tun device these options describe; its file descriptor. */
    int openTun(TunOptions options) throws Exception;

    String packageNameByUid(int uid) throws Exception;

    WIFIState readWIFIState();

    int uidByPackageName(String packageName) throws Exception;

    void writeLog(String message);
}
