/*
 * Turns a v2ray-style JSON profile into a V2rayConfig by copying the caller's routing and DNS
 * options and the static ConfigUrlHolder state onto the result, then parsing and patching the JSON
 * in place. Patching runs in a fixed order: inbound ports and sniffing, outbound transport fixes,
 * server endpoint lookup, DNS, then a fresh policy and stats block. After each stage that
 * succeeds, the JSON is re-serialized into configJson. Most steps swallow their own errors and
 * keep the last good serialization, while bad JSON, missing inbounds or no server endpoint return
 * null.
 */
package app.config;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import store.AppConfigStore;
import app.compat.StringFormatCompat;

public final class V2rayConfigParser {
    /**
     * Values under 10, including negatives, go through StringFormatCompat.format with a "0"
     * argument. Values of 10 and above become their plain decimal string, so 7 takes the first
     * branch and 12 gives "12".
     */
    public static String twoDigits(int v) {
        if (v < 10) {
            return StringFormatCompat.format(v, "0");
        }
        return "" + v;
    }

    /**
     * Returns null when content is not a JSON object, has no inbounds array, or names no server in
     * the first outbound. Otherwise it returns a config whose configJson is the patched JSON.
     */
    public static V2rayConfig parseConfig(
            String remarks,
            String content,
            ArrayList<String> directDomains,
            ArrayList<String> proxyDomains,
            ArrayList<String> directIps,
            ArrayList<String> proxyIps,
            ArrayList<String> blockedDomains,
            ArrayList<String> dnsServers,
            boolean enableUdp,
            boolean dnsEnabled,
            String remoteDns,
            ArrayList<String> fallbackDnsServers,
            boolean fakeDnsEnabled,
            String fakeDnsPool,
            String fakeDnsPoolV6,
            boolean policyEnabled
    ) {
        V2rayConfig out = new V2rayConfig();
        out.remark = remarks;
        out.directDomains = directDomains;
        out.proxyDomains = proxyDomains;
        out.directIps = directIps;
        out.proxyIps = proxyIps;
        out.blockedDomains = blockedDomains;
        out.dnsServers = dnsServers;
        out.autoRun = policyEnabled;
        out.enableUdp = enableUdp;
        out.remoteDns = remoteDns;
        out.fallbackDnsServers = fallbackDnsServers;
        out.fakeIpEnabled = fakeDnsEnabled;
        out.fakeIpPool = fakeDnsPool;
        out.fakeIpPoolV6 = fakeDnsPoolV6;
        out.dnsEnabled = dnsEnabled;
        // mode, kind and label are read from static ConfigUrlHolder fields, so that holder must
        // already describe this profile before parsing starts.
        out.mode = ConfigUrlHolder.mode.ordinal();
        out.kind = ConfigUrlHolder.kind;
        out.label = ConfigUrlHolder.label;

        JSONObject json;
        try {
            json = new JSONObject(content);
        } catch (Exception ex) {
            Log.e(V2rayConfigParser.class.getName(), "parseV2rayJsonFile failed => ", ex);
            return null;
        }

        try {
            // getJSONArray throws if inbounds is missing or is not an array, and that exception
            // reaches the outer catch at the end, which logs a warning and returns null.
            JSONArray inbounds = json.getJSONArray("inbounds");
            for (int i = 0; i < inbounds.length(); i++) {
                // Each inbound is read in its own try, so an entry that is not an object or lacks
                // an integer port is skipped without stopping the loop. If several socks inbounds
                // exist, the last one's port wins, and with none the default 10808 stays.
                try {
                    JSONObject in = inbounds.getJSONObject(i);
                    if ("socks".equals(in.optString("protocol", ""))) {
                        out.socksPort = in.getInt("port");
                        JSONObject set = in.optJSONObject("settings");
                        if (set != null) {
                            // UDP is switched on in the socks settings whatever the enableUdp
                            // argument says, but only when a settings object already exists.
                            set.put("udp", true);
                        }
                    }
                } catch (Exception ignored) {
                }

                try {
                    JSONObject in = inbounds.getJSONObject(i);
                    if ("http".equals(in.optString("protocol", ""))) {
                        // As with socks, the last http inbound sets httpPort, and the default
                        // 10809 stays when there is none.
                        out.httpPort = in.getInt("port");
                    }
                } catch (Exception ignored) {
                }
            }

            if (fakeDnsEnabled) {
                try {
                    // A single try wraps the whole loop, so one failing inbound leaves every later
                    // one without sniffing changes.
                    for (int i = 0; i < inbounds.length(); i++) {
                        JSONObject in = inbounds.getJSONObject(i);
                        JSONObject snf = in.has("sniffing")
                                ? in.getJSONObject("sniffing")
                                : new JSONObject();
                        snf.put("enabled", true);
                        // An existing destOverride list is kept, and only a missing or null one is
                        // replaced with http, tls and quic.
                        if (!snf.has("destOverride") || snf.isNull("destOverride")) {
                            JSONArray dest = new JSONArray();
                            dest.put("http");
                            dest.put("tls");
                            dest.put("quic");
                            snf.put("destOverride", dest);
                        }
                        in.put("sniffing", snf);
                    }
                } catch (Exception ignored) {
                }
            }

            String finalConfig;
            try {
                // Takes a snapshot after the inbound changes, and if serialization fails the raw
                // input text is used instead.
                finalConfig = json.toString();
            } catch (Exception ignored) {
                finalConfig = content;
            }

            try {
                JSONArray ob = json.optJSONArray("outbounds");
                if (ob != null) {
                    for (int i = 0; i < ob.length(); i++) {
                        JSONObject obj = ob.optJSONObject(i);
                        // Outbounds without a streamSettings object are left untouched. Each
                        // transport fix below has its own try, so one failure does not skip the
                        // rest.
                        if (obj == null || obj.optJSONObject("streamSettings") == null) continue;
                        JSONObject stream = obj.optJSONObject("streamSettings");

                        try {
                            // TLS verification is relaxed only when the global allowInsecure flag
                            // is set and security is "tls" in any letter case. A missing
                            // tlsSettings object is created.
                            if (ConfigUrlHolder.allowInsecure
                                    && "tls".equalsIgnoreCase(stream.optString("security", ""))) {
                                JSONObject tlsSet = stream.has("tlsSettings")
                                        ? stream.getJSONObject("tlsSettings")
                                        : new JSONObject();
                                tlsSet.put("allowInsecure", true);
                                stream.put("tlsSettings", tlsSet);
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            JSONObject ws = stream.optJSONObject("wsSettings");
                            if (ws != null) {
                                Object pathObj = ws.opt("path");
                                // A path array is reduced to its first element, or "" when empty,
                                // and any other non-string value is removed. This leaves path
                                // either a string or absent before the slash check.
                                if (pathObj instanceof JSONArray) {
                                    JSONArray arr = (JSONArray) pathObj;
                                    ws.put("path", arr.length() > 0 ? arr.optString(0, "") : "");
                                } else if (!(pathObj instanceof String)) {
                                    ws.remove("path");
                                }
                                String p = ws.optString("path", null);
                                // A non-empty path gains a leading slash, so "ws" becomes "/ws",
                                // while an empty string is left as it is.
                                if (p != null && p.length() > 0 && !p.startsWith("/")) {
                                    try {
                                        ws.put("path", "/" + p);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            JSONObject http = stream.optJSONObject("httpSettings");
                            if (http != null) {
                                Object pathObj = http.opt("path");
                                // Unlike the ws path, an http path that is neither an array nor a
                                // string is kept unchanged.
                                if (pathObj instanceof JSONArray) {
                                    JSONArray arr = (JSONArray) pathObj;
                                    http.put("path", arr.length() > 0 ? arr.optString(0, "") : "");
                                }

                                Object hostObj = http.opt("host");
                                // Host goes the other way: a single string is wrapped into a
                                // one-element array, so "a.com" becomes ["a.com"].
                                if (hostObj instanceof String) {
                                    JSONArray ha = new JSONArray();
                                    ha.put((String) hostObj);
                                    http.put("host", ha);
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            JSONObject grpc = stream.optJSONObject("grpcSettings");
                            if (grpc != null) {
                                Object sn = grpc.opt("serviceName");
                                // A serviceName array collapses to its first element, or "" when
                                // empty, and any other non-string value is removed.
                                if (sn instanceof JSONArray) {
                                    JSONArray sna = (JSONArray) sn;
                                    grpc.put("serviceName", sna.length() > 0 ? sna.optString(0, "") : "");
                                } else if (!(sn instanceof String)) {
                                    grpc.remove("serviceName");
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // Re-serializes only when an outbounds array exists, and otherwise the earlier
                    // snapshot stands.
                    finalConfig = json.toString();
                }
            } catch (Exception ignored) {
            }

            // Server address and port come from "vnext" or, failing that, from "servers"
            try {
                // Address and port come from the first outbound's settings.vnext[0]. If any step
                // in that lookup throws, both are read again from settings.servers[0], and if that
                // also fails the method returns null.
                out.address = json.getJSONArray("outbounds")
                        .getJSONObject(0)
                        .getJSONObject("settings")
                        .getJSONArray("vnext")
                        .getJSONObject(0)
                        .getString("address");
                out.port = json.getJSONArray("outbounds")
                        .getJSONObject(0)
                        .getJSONObject("settings")
                        .getJSONArray("vnext")
                        .getJSONObject(0)
                        .getString("port");
            } catch (Exception ignored) {
                try {
                    out.address = json.getJSONArray("outbounds")
                            .getJSONObject(0)
                            .getJSONObject("settings")
                            .getJSONArray("servers")
                            .getJSONObject(0)
                            .getString("address");
                    out.port = json.getJSONArray("outbounds")
                            .getJSONObject(0)
                            .getJSONObject("settings")
                            .getJSONArray("servers")
                            .getJSONObject(0)
                            .getString("port");
                } catch (Exception ex2) {
                    Log.e(V2rayConfigParser.class.getName(), "parseV2rayJsonFile failed => ", ex2);
                    return null;
                }
            }

            try {
                // Any existing policy and stats sections are dropped here and rebuilt further
                // down.
                if (json.has("policy")) json.remove("policy");
                if (json.has("stats")) json.remove("stats");
            } catch (Exception ignored) {
            }

            try {
                // The dns section is built when DNS is enabled, a non-empty server list was given,
                // or fake DNS is on. An existing dns object and its servers array are reused, and
                // new entries are appended after the old ones.
                if (dnsEnabled || (dnsServers != null && !dnsServers.isEmpty()) || fakeDnsEnabled) {
                    JSONObject dns = json.has("dns")
                            ? json.getJSONObject("dns")
                            : new JSONObject();
                    JSONArray servers = dns.has("servers")
                            ? dns.getJSONArray("servers")
                            : new JSONArray();

                    // A non-empty remoteDns together with dnsEnabled takes priority and brings the
                    // fallback list after it. Otherwise dnsServers are used, so dnsEnabled with an
                    // empty remoteDns falls through to dnsServers.
                    if (dnsEnabled && remoteDns != null && !remoteDns.isEmpty()) {
                        servers.put(remoteDns);
                        if (fallbackDnsServers != null) {
                            for (String s : fallbackDnsServers) servers.put(s);
                        }
                    } else if (dnsServers != null) {
                        for (String s : dnsServers) servers.put(s);
                    }

                    if (fakeDnsEnabled) {
                        try {
                            JSONObject fakeIp = new JSONObject();
                            // A null or empty pool falls back to the fixed default range, and the
                            // IPv6 pool is added only when one is given.
                            String pool = (fakeDnsPool == null || fakeDnsPool.isEmpty())
                                    ? "198.18.0.0/15"
                                    : fakeDnsPool;
                            fakeIp.put("ipPool", pool);
                            fakeIp.put("poolSize", 65535);
                            if (fakeDnsPoolV6 != null && !fakeDnsPoolV6.isEmpty()) {
                                fakeIp.put("ipPoolV6", fakeDnsPoolV6);
                            }
                            dns.put("fakeip", fakeIp);
                        } catch (Exception ignored) {
                        }
                    }

                    try {
                        dns.put("servers", servers);
                        json.put("dns", dns);
                        // dns and servers are put back even when they already existed, and then
                        // the JSON is serialized again.
                        finalConfig = json.toString();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }

            try {
                ConfigUrlHolder.Settings settings = ConfigUrlHolder.settings;
            } catch (Exception ex3) {
                Log.e(V2rayConfigParser.class.getName(), "parseV2rayJsonFile failed => ", ex3);
                return null;
            }

            try {
                // Builds a new policy in which level "8" gets the four timeouts shown and system
                // turns on uplink and downlink stats for inbounds and outbounds. An empty stats
                // object is added next to it.
                JSONObject pol = new JSONObject();
                JSONObject lv = new JSONObject();
                JSONObject lv1 = new JSONObject();
                lv1.put("connIdle", 300)
                    .put("downlinkOnly", 1)
                    .put("handshake", 4)
                    .put("uplinkOnly", 1);
                lv.put("8", lv1);
                JSONObject sys = new JSONObject();
                sys.put("statsOutboundUplink", true)
                        .put("statsOutboundDownlink", true)
                        .put("statsInboundUplink", true)
                        .put("statsInboundDownlink", true);
                pol.put("levels", lv);
                pol.put("system", sys);
                json.put("policy", pol);
                json.put("stats", new JSONObject());
                finalConfig = json.toString();
                // policyApplied is set only when every put above succeeded.
                out.policyApplied = true;
            } catch (Exception ignored) {
            }

            // configJson holds the last serialization that succeeded, so a later stage that fails
            // leaves the earlier patched text in place.
            out.configJson = finalConfig;
            return out;

        } catch (Exception ex) {
            // No usable inbounds array
            try {
                // Logs under the AppConfigStore tag, and the nested catch only covers a failure of
                // the logging call itself.
                Log.w(
                        AppConfigStore.class.getSimpleName(),
                        "startCore warn => can`t find inbound port of socks5 or http."
                );
                return null;
            } catch (Exception warnFailure) {
                Log.e(V2rayConfigParser.class.getName(), "parseV2rayJsonFile failed => ", warnFailure);
                return null;
            }
        }
    }
}
