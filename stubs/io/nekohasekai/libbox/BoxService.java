// Stand-in for the sing-box core's libbox (no registry serves it): only what the app calls.
// start() opens what the inbounds ask for: a tun inbound through the platform's openTun, a
// mixed/socks/http inbound as a real listening socket (connections are accepted and closed: no proxy
// protocol is carried). close() releases them.
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BoxService {
    private final JSONObject config;
    private final PlatformInterface platform;
    private final List<ServerSocket> listeners = new ArrayList<>();

    BoxService(JSONObject config, PlatformInterface platform) {
        this.config = config;
        this.platform = platform;
    }

    public void start() throws Exception {
        JSONArray inbounds = config.optJSONArray("inbounds");
        try {
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.getJSONObject(i);
                String type = inbound.getString("type");
                if (type.equals("tun")) {
                    if (platform.openTun(new TunOptions(inbound)) < 0) throw new IllegalStateException("open tun failed");
                } else if (type.equals("mixed") || type.equals("socks") || type.equals("http")) {
                    listen(InetAddress.getByName(inbound.optString("listen", "127.0.0.1")), inbound.getInt("listen_port"));
                } else {
                    throw new IllegalArgumentException("unknown inbound type: " + type);
                }
            }
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    private void listen(InetAddress address, int port) throws Exception {
        ServerSocket server = new ServerSocket(port, 50, address);
        synchronized (listeners) {
            listeners.add(server);
        }
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket ignored = server.accept()) {
                    // Accepted and closed.
                } catch (Exception e) {
                    // Closed.
                }
            }
        }, "libbox-inbound-" + port);
        accept.setDaemon(true);
        accept.start();
    }

    public void close() throws Exception {
        synchronized (listeners) {
            for (ServerSocket server : listeners) server.close();
            listeners.clear();
        }
    }
}
