// Stand-in for libv2ray, the V2Ray core library, which no registry serves. It carries no proxy
// protocol: a core opens its config's socks and http inbound ports, and a delay is the time of a
// real HTTP request to the test URL, sent through the first outbound's server as an HTTP proxy.
package libv2ray;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONObject;

public final class Libv2ray {
    public static String checkVersionX() {
        return "libv2ray stand-in 1.0";
    }

    public static V2RayPoint newV2RayPoint() {
        return new V2RayPoint();
    }

    /** Milliseconds for one HTTP request to url through the config's first outbound server; -1 unless answered 2xx or 3xx. */
    public static long measureOutboundDelay(String config, String url) throws Exception {
        JSONObject outbound = new JSONObject(config).getJSONArray("outbounds").getJSONObject(0);
        JSONObject settings = outbound.optJSONObject("settings");
        JSONObject server = null;
        if (settings != null && settings.has("vnext")) server = settings.getJSONArray("vnext").getJSONObject(0);
        else if (settings != null && settings.has("servers")) server = settings.getJSONArray("servers").getJSONObject(0);
        Proxy proxy = server == null ? Proxy.NO_PROXY
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.getString("address"), server.getInt("port")));
        long start = System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 400) return -1;
        } finally {
            connection.disconnect();
        }
        return Math.max(1, (System.nanoTime() - start) / 1_000_000);
    }
}
