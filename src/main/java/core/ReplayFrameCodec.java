/*
 * Controls the V2Ray service from static methods. start parses the main config and each fallback
 * with the same options, records them and the connecting state in ConfigUrlHolder, and sends
 * V2rayVPNService a START intent carrying the parsed config. stop sends a STOP intent. encode
 * reports the core's delay only while the state is connected. All state shared with the service
 * goes through ConfigUrlHolder.
 */
package core;

import android.content.Context;
import android.content.Intent;

import app.config.ConfigUrlHolder;
import app.config.V2rayConfig;
import app.config.V2rayConfigParser;

import com.jalnozo.v2ray.v2ray.services.V2rayVPNService;

import java.util.ArrayList;

import services.ServiceIntents;

import store.AppConfigStore;

/** The V2Ray controller: starts and stops V2rayVPNService and reads the connected delay. */
public final class ReplayFrameCodec {
    /**
     * The service's notification reads these settings for its icon and title.
     */
    public static void setAppInfo(int iconResId, Context context, String appName) {
        ConfigUrlHolder.settings.iconResId = iconResId;
        ConfigUrlHolder.settings.appName = appName;
    }

    /** Parses the config and its fallbacks with the same options and starts the service on them. */
    public static void start(Context context, String remark, String config, ArrayList<String> failoverConfigs,
            ArrayList<String> blockedApps, ArrayList<String> allowedApps, ArrayList<String> bypassSubnets,
            ArrayList<String> routes, ArrayList<String> excludeRoutes, ArrayList<String> dnsServers,
            boolean watchdog, boolean preferDoh, String dohUrl, ArrayList<String> dohBootstrap,
            boolean fakeDns, String fakeIpPool, String fakeIpPoolV6, boolean ipv6) {
        V2rayConfig active = V2rayConfigParser.parseConfig(remark, config, blockedApps, allowedApps, bypassSubnets,
                routes, excludeRoutes, dnsServers, watchdog, preferDoh, dohUrl, dohBootstrap, fakeDns, fakeIpPool,
                fakeIpPoolV6, ipv6);
        // When the main config fails to parse, the method returns before touching ConfigUrlHolder
        // or starting the service.
        if (active == null) return;
        ArrayList<V2rayConfig> fallbacks = new ArrayList<>();
        if (failoverConfigs != null) {
            for (String fallback : failoverConfigs) {
                V2rayConfig parsed = V2rayConfigParser.parseConfig(remark, fallback, blockedApps, allowedApps,
                        bypassSubnets, routes, excludeRoutes, dnsServers, watchdog, preferDoh, dohUrl, dohBootstrap,
                        fakeDns, fakeIpPool, fakeIpPoolV6, ipv6);
                // Fallbacks that fail to parse are dropped: 3 given with 1 failing stores 2.
                if (parsed != null) fallbacks.add(parsed);
            }
        }
        // Written before the intent is sent, because onStartCommand reads failoverConfigs to
        // decide whether to schedule the health check.
        ConfigUrlHolder.failoverConfigs = fallbacks;
        ConfigUrlHolder.activeConfig = active;
        ConfigUrlHolder.state = ConfigUrlHolder.ConnectionState.V2RAY_CONNECTING;
        Intent intent = new Intent(context, V2rayVPNService.class);
        intent.putExtra("COMMAND", "START");
        intent.putExtra("V2RAY_CONFIG", active);
        ServiceIntents.start(context, intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, V2rayVPNService.class);
        intent.putExtra("COMMAND", "STOP");
        // Uses plain startService, not ServiceIntents.start, and onStartCommand answers STOP with
        // disconnect.
        context.startService(intent);
    }

    /** The connected server's delay in ms against ConfigUrlHolder.testUrl, -1 when not connected. */
    public static int encode(Context context) {
        // Returns -1 unless the state is connected. Otherwise it returns getLatency's result,
        // which is also -1 when no core runs or the measurement fails.
        if (ConfigUrlHolder.state != ConfigUrlHolder.ConnectionState.V2RAY_CONNECTED) return -1;
        return AppConfigStore.getInstance().getLatency().intValue();
    }
}
