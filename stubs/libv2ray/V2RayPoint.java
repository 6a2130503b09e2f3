// Stand-in for libv2ray's core handle (see Libv2ray.java): runLoop opens the config's socks and
// http inbound ports as real listening sockets, stopLoop closes them.
package libv2ray;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class V2RayPoint {
    private String config;
    private boolean running;
    private final List<ServerSocket> inbounds = new ArrayList<>();

    public void setConfigureFileContent(String config) {
        this.config = config;
    }

    public synchronized void runLoop() throws Exception {
        JSONArray list = new JSONObject(config).getJSONArray("inbounds");
        try {
            for (int i = 0; i < list.length(); i++) {
                JSONObject inbound = list.getJSONObject(i);
                String protocol = inbound.optString("protocol");
                if (!protocol.equals("socks") && !protocol.equals("http")) continue;
                InetAddress listen = InetAddress.getByName(inbound.optString("listen", "127.0.0.1"));
                inbounds.add(new ServerSocket(inbound.getInt("port"), 50, listen));
            }
        } catch (Exception e) {
            stopLoop();
            throw e;
        }
        running = true;
    }

    public synchronized void stopLoop() {
        for (ServerSocket socket : inbounds) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
        inbounds.clear();
        running = false;
    }

    public synchronized boolean getIsRunning() {
        return running;
    }

    public long measureDelay(String url) throws Exception {
        return Libv2ray.measureOutboundDelay(config, url);
    }
}
