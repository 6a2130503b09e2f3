/*
 * Runs one of three VPN service jobs on whatever thread executes it, chosen by kind. Kind 0 reads
 * a connection config map, may fill Hysteria2-over-Tor settings into fields of RenroLixService,
 * and then starts a TunnelClient. Kind 1 builds a block-mode VpnService interface that routes all
 * traffic into the tunnel and starts a BlockModeRunnable thread. Any other kind restarts the
 * service by sending a FORCE_STOP intent, then a CONNECT intent. In kinds 0 and 1 every failure
 * ends the same way: a broadcast status, then stopForeground, stopSelf and clearing the running
 * flag.
 */
package app.vpn;

import services.ServiceIntents;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.system.OsConstants;
import android.util.Log;

import com.renrolix.mori_vpn_plugin.vpn.RenroLixService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class VpnTaskRunnable implements Runnable {

    public final int kind;
    public final Object field;
    public final Object second;

    /**
     * The meaning of the first and last arguments depends on kind. For kind 0 they are the config
     * HashMap and the service. For kind 1 they are the client IP String and the service. For every
     * other kind they are a Context and the config Map.
     */
    public VpnTaskRunnable(Object map, int kind, Object service) {
        this.kind = kind;
        this.field = map;
        this.second = service;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object map = this.field;
        Object service = this.second;

        switch (kind) {
            case 0: {
                // Both casts sit outside the try, so a wrong argument type throws straight out of
                // run() instead of reaching the failure path.
                Map<String, Object> config = (HashMap) map;
                RenroLixService svc = (RenroLixService) service;
                try {
                    Object assignedIpObj = config.get("assignedIp");
                    String assignedIpStr = assignedIpObj instanceof String ? (String) assignedIpObj : null;
                    // A required key that is missing or not a String throws here. The outer catch
                    // turns that into a "disconnected" broadcast and a service stop, before any
                    // tunnel client exists.
                    if (assignedIpStr == null) throw new IllegalArgumentException("assignedIp missing");

                    Object dnsObj = config.get("dnsServers");
                    List<?> dnsList = dnsObj instanceof List ? (List) dnsObj : null;
                    if (dnsList != null) {
                        ArrayList<String> stringList = new ArrayList<>();
                        for (Object item : dnsList) {
                            String s = item instanceof String ? (String) item : null;
                            if (s != null) stringList.add(s);
                        }
                    }

                    Object routesObj = config.get("allowedIps");
                    List<?> routesList = routesObj instanceof List ? (List) routesObj : null;
                    if (routesList != null) {
                        ArrayList<String> stringList = new ArrayList<>();
                        for (Object item : routesList) {
                            String s = item instanceof String ? (String) item : null;
                            if (s != null) stringList.add(s);
                        }
                    }

                    Object endpointObj = config.get("serverEndpoint");
                    String endpointStr = endpointObj instanceof String ? (String) endpointObj : null;
                    if (endpointStr == null) throw new IllegalArgumentException("serverEndpoint missing");

                    Object pubKeyObj = config.get("serverPublicKey");
                    String pubKeyStr = pubKeyObj instanceof String ? (String) pubKeyObj : null;
                    if (pubKeyStr == null) throw new IllegalArgumentException("serverPublicKey missing");

                    Object privKeyObj = config.get("privateKey");
                    String privKeyStr = privKeyObj instanceof String ? (String) privKeyObj : null;
                    if (privKeyStr == null) throw new IllegalArgumentException("privateKey missing");

                    // use_tor may arrive as a Boolean, a String or a Number. "TRUE" and "1" count
                    // as true; "yes" counts as false. The number 0 is false and 2 is true, and any
                    // other type or an absent key is false.
                    Object pskObj = config.get("use_tor");
                    boolean useTor;
                    if (pskObj instanceof Boolean) useTor = (Boolean) pskObj;
                    else if (pskObj instanceof String) {
                        String s = (String) pskObj;
                        useTor = (s != null && s.equalsIgnoreCase("true")) || pskObj.equals("1");
                    } else useTor = pskObj instanceof Number && ((Number) pskObj).intValue() != 0;

                    Object torConfigObj = config.get("hysteria2_tor");
                    Map<String, Object> torConfig = torConfigObj instanceof Map ? (Map) torConfigObj : null;

                    // The Tor branch runs only when the flag is on and hysteria2_tor is a map. If
                    // either is missing, the plain config path is used further down.
                    boolean isHysteria2Tor = useTor && torConfig != null;

                    if (isHysteria2Tor) {
                        try {
                            Map<String, Object> hyst2Tor = torConfig;
                            Object srvObj = hyst2Tor.get("host");
                            String server = srvObj instanceof String ? (String) srvObj : null;
                            // The host is read from hysteria2_tor first, then from the top-level
                            // host key, and finally becomes an empty string. An empty host fails
                            // the completeness check below.
                            if (server == null) {
                                Object cObj = config.get("host");
                                server = cObj instanceof String ? (String) cObj : null;
                                if (server == null) server = "";
                            }

                            Object pObj = hyst2Tor.get("port");
                            // The port defaults to 8443. A Number is truncated with intValue, so
                            // 443.9 gives 443. A String that does not parse, such as "abc", falls
                            // back to 8443. The value is not range-checked.
                            int port = 8443;
                            if (pObj instanceof Number) {
                                port = ((Number) pObj).intValue();
                            } else if (pObj instanceof String) {
                                Integer parsed = StringsKt.toIntOrNull((String) pObj);
                                int parsedPort = parsed != null ? parsed : 8443;
                                port = parsedPort;
                            }

                            Object pwObj = hyst2Tor.get("password");
                            String password = pwObj instanceof String ? (String) pwObj : null;
                            if (password == null) password = "";

                            Object obfsObj = config.get("obfs_password");
                            String obfs = obfsObj instanceof String ? (String) obfsObj : null;

                            Object sniObj = hyst2Tor.get("sni");
                            String obfuscatedSni = sniObj instanceof String ? (String) sniObj : null;
                            if (obfuscatedSni == null) {
                                Object sObj = config.get("tls_server_name");
                                obfuscatedSni = sObj instanceof String ? (String) sObj : null;
                            }

                            Object inObj = config.get("tls_insecure");
                            Boolean tlsInsecure = inObj instanceof Boolean ? (Boolean) inObj : null;

                            Object hObj = config.get("tls_cert_hash");
                            String tlsCertHash = hObj instanceof String ? (String) hObj : null;

                            // Without Salamander obfuscation a fixed SNI is used and TLS is always insecure
                            boolean isSalamander = obfs != null;
                            if (!isSalamander) {
                                obfuscatedSni = obfuscatedSni != null ? obfuscatedSni : "www.apple.com";
                            }

                            // Example: obfs_password absent gives "insecure" whatever tls_insecure
                            // holds. obfs_password set and tls_insecure absent or false gives
                            // "secure", and set with true gives "insecure".
                            boolean useInsecureTls = !isSalamander || (tlsInsecure != null ? tlsInsecure : false);
                            String tlsMode = useInsecureTls ? "insecure" : "secure";
                            // Only whether the password is present is logged, never its value.
                            String passwordState = password.length() > 0 ? "[set]" : "[empty]";
                            Log.i("RenroLixService", "Hysteria2 Tor config: password=" + passwordState
                                    + ", salamander=" + isSalamander + ", TLS: " + tlsMode);
                            // Both host and password must be non-empty. The values are then stored
                            // in service fields: host in statusMessage, password in lastError,
                            // obfs_password in serverHost, SNI in protocol, the insecure flag in
                            // restartPending and the cert hash in connectionStatus. startHysteria2
                            // reads them back in that same order.
                            if (server.length() > 0 && password.length() > 0) {
                                svc.statusMessage = server;
                                svc.port = port;
                                svc.lastError = password;
                                svc.serverHost = obfs;
                                svc.protocol = obfuscatedSni;
                                svc.restartPending = useInsecureTls;
                                svc.connectionStatus = tlsCertHash;
                                // tunnelStarted is only ever set to true here. It is what steers
                                // the start below to startHysteria2.
                                svc.tunnelStarted = true;

                                Log.i("RenroLixService", "Hysteria2 Tor config validated");
                            } else {
                                Log.e("RenroLixService", "Hysteria2 Tor config incomplete");
                                // An incomplete Tor config broadcasts "invalid" rather than
                                // "disconnected", then stops the service and returns before any
                                // TunnelClient is created.
                                RenroLixService.broadcastStatus("invalid");
                                svc.stopForeground(1);
                                svc.stopSelf();
                                svc.running.set(false);
                                return;
                            }
                        } catch (Throwable e) {
                            // Any exception while reading the Tor map, such as a
                            // ClassCastException from a map with non-String keys, takes the same
                            // "invalid" stop path.
                            Log.e("RenroLixService", "Hysteria2 Tor config parse failed: " + e.getMessage());
                            RenroLixService.broadcastStatus("invalid");
                            svc.stopForeground(1);
                            svc.stopSelf();
                            svc.running.set(false);
                            return;
                        }
                    }

                    Log.v("RenroLixService", "TUN will be created by libbox via openTun callback");
                    // The tunnel interface is left null here because the TUN device is expected to
                    // come from the libbox openTun callback, not from this method.
                    svc.tunInterface = null;

                    String rootDir = svc.getCacheDir().getAbsolutePath();

                    ServiceCallback listener = new ServiceCallback(0, svc);
                    // The client gets the service cache directory as its root, the service itself,
                    // and a kind-0 ServiceCallback bound to the same service.
                    svc.libboxClient = new TunnelClient(rootDir, svc, listener);

                    // A validated Tor config starts Hysteria2 from the stored fields. Otherwise
                    // the whole original config map is handed to startWithConfig. The null checks
                    // guard the field that was just assigned.
                    if (svc.tunnelStarted) {
                        Log.i("RenroLixService", "Starting Hysteria2 Tor protocol" + (svc.serverHost != null ? " + Salamander" : ""));
                        TunnelClient client = svc.libboxClient;
                        if (client != null) {
                            client.startHysteria2(svc.statusMessage, svc.port, svc.lastError, svc.serverHost, svc.protocol, svc.restartPending, svc.connectionStatus);
                        }
                    } else {
                        Log.i("RenroLixService", "Starting Hysteria2 protocol");
                        TunnelClient client = svc.libboxClient;
                        if (client != null) {
                            client.startWithConfig(config);
                        }
                    }
                } catch (Throwable t) {
                    // Catches any failure from key validation through client start. It broadcasts
                    // "disconnected" and runs the same stop sequence as the Tor failures.
                    Log.e("RenroLixService", "startTunnel fatal", t);
                    RenroLixService.broadcastStatus("disconnected");
                    svc.stopForeground(1);
                    svc.stopSelf();
                    svc.running.set(false);
                }
                return;
            }
            case 1: {
                // Block mode starts a tunnel that carries the client IP as its only address.
                // Traffic routed into it is handled by BlockModeRunnable, not by libbox.
                String clientIp = (String) map;
                RenroLixService svc = (RenroLixService) service;
                try {
                    Log.v("RenroLixService", "Starting block mode: ip=".concat(clientIp));
                    // The address is a single /32 host. The MTU is fixed at 1400 and IPv4 is
                    // allowed.
                    VpnService.Builder builder = svc.new Builder()
                            .setSession("Example Tunnel - Kill Switch")
                            .addAddress(clientIp, 32)
                            .setMtu(1400)
                            .allowFamily(OsConstants.AF_INET);
                    // Each IPv6 step is wrapped on its own and its errors are ignored. If the
                    // device rejects IPv6, the tunnel is still built for IPv4 alone.
                    try {
                        builder.allowFamily(OsConstants.AF_INET6);
                    } catch (Throwable th) {
                    }
                    try {
                        builder.addAddress("fd00:dead:beef::1", 128);
                    } catch (Throwable th) {
                    }
                    // When blockMode is set, the app's own package is left out of the VPN so its
                    // traffic bypasses the tunnel. A failure here is only logged.
                    if (svc.blockMode) {
                        try {
                            builder.addDisallowedApplication(svc.getPackageName());
                            Log.v("RenroLixService", "Block mode: Excluded app from VPN to allow backend access");
                        } catch (Exception e) {
                            Log.w("RenroLixService", "Could not exclude app in block mode: " + e.getMessage());
                        }
                    }
                    // Default routes for IPv4 and IPv6 send all other traffic into the interface.
                    builder.addRoute("0.0.0.0", 0);
                    try {
                        builder.addRoute("::", 0);
                    } catch (Throwable th2) {
                    }
                    // The interface from establish is stored on the service before the
                    // BlockModeRunnable thread starts, so that thread can find it.
                    svc.tunInterface = builder.establish();
                    Log.v("RenroLixService", "Block mode established");
                    new Thread(new BlockModeRunnable(0, svc)).start();
                } catch (Throwable t) {
                    Log.e("RenroLixService", "startBlockMode failed", t);
                    RenroLixService.broadcastStatus("disconnected");
                    svc.stopForeground(1);
                    svc.stopSelf();
                    svc.running.set(false);
                }
                return;
            }
            default: {
                // Restarts the service: it sends FORCE_STOP, waits one second and then sends
                // CONNECT with the config. Sleeping here blocks the calling thread for that
                // second.
                Context context = (Context) map;
                Map config = (Map) service;
                try {
                    Intent intent = new Intent(context, RenroLixService.class);
                    intent.setAction("com.renrolix.mori_vpn_plugin.vpn.FORCE_STOP");
                    context.startService(intent);
                    Thread.sleep(1000L);
                    Intent connectIntent = new Intent(context, RenroLixService.class);
                    connectIntent.setAction("com.renrolix.mori_vpn_plugin.vpn.CONNECT");
                    // The config is copied into a HashMap, which is Serializable, so it can travel
                    // as the extra_config intent extra.
                    connectIntent.putExtra("extra_config", new HashMap(config));
                    ServiceIntents.start(context, connectIntent);
                } catch (Exception e) {
                    Intent intent = new Intent(context, RenroLixService.class);
                    intent.setAction("com.renrolix.mori_vpn_plugin.vpn.CONNECT");
                    intent.putExtra("extra_config", new HashMap(config));
                    ServiceIntents.start(context, intent);
                }
                break;
            }
        }

    }
}
