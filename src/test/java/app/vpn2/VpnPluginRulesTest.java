/*
 * Tests the rules the plug-in's jobs rest on, driven through the host. They cover the config
 * checks on connect and the status each ends in, and which saved state a system or restart start
 * restores. Others check redaction in the preferences snapshot, the heartbeat window for
 * connection info, the vendor table for background advice and its settings screens, and argument
 * checks on the relay proxy. Most go through call as Dart would and read results from events, tuns
 * and the preferences.
 */
package app.vpn2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import app.secure.SecurePreferences;
import app.v2ray.V2rayPluginTest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;

/** The rules the plug-in's jobs rest on. */
public class VpnPluginRulesTest extends VpnHost {
    /**
     * The plug-in's secure preferences, used to seed and read saved connection state.
     */
    SharedPreferences secure() {
        return SecurePreferences.INSTANCE.getPrefs(application);
    }

    /** Connects with the config changed as given (null removes a key); the last status. */
    String connectWith(Map<String, Object> changes) {
        // Starts from the test config and applies the changes on top.
        Map<String, Object> config = VpnPluginTest.hysteria2();
        changes.forEach((key, value) -> {
            if (value == null) config.remove(key); else config.put(key, value);
        });
        events.clear();
        call("connect", Map.of("config", config));
        // && binds tighter than ||: the wait ends on a connected status, or once more than one
        // event came and no service is left, so the last event is the final status.
        until(() -> events.size() > 1 && service == null || statusEvent("connected"));
        return events.get(events.size() - 1).toString();
    }

    @Test
    public void configChecksEndInDisconnectedOrInvalid() {
        // use_tor with a tor config lacking its password ends invalid.
        Map<String, Object> torWithoutPassword = new HashMap<>(Map.of("use_tor", true, "hysteria2_tor", Map.of("host", "127.0.0.1")));
        assertEquals("{type=status, status=invalid}", connectWith(torWithoutPassword));
        // use_tor given as 1 counts the same, and a missing host also ends invalid.
        Map<String, Object> torWithoutHost = new HashMap<>(Map.of("use_tor", 1, "hysteria2_tor", Map.of("password", "pw")));
        torWithoutHost.put("host", null);
        assertEquals("{type=status, status=invalid}", connectWith(torWithoutHost));
        Map<String, Object> withoutAssignedIp = new HashMap<>();
        withoutAssignedIp.put("assignedIp", null);
        // A missing assignedIp ends disconnected, not invalid.
        assertEquals("{type=status, status=disconnected}", connectWith(withoutAssignedIp));
        Map<String, Object> withoutPassword = new HashMap<>();
        withoutPassword.put("h2_password", null);
        assertEquals("{type=status, status=disconnected}", connectWith(withoutPassword));
        // use_tor without its config takes the plain Hysteria2 path
        assertEquals("{type=status, status=connected}", connectWith(new HashMap<>(Map.of("use_tor", true))));
        // Only the last connect opened a tun; the four refused configs opened none.
        assertTrue(tuns.size() == 1);
    }

    @Test
    public void alwaysOnRestoresOnlyAFullSavedConnection() {
        // This local controller shadows the host's service field; the test sends its start
        // commands itself.
        var service = Robolectric.buildService(com.renrolix.mori_vpn_plugin.vpn.RenroLixService.class).create();
        // A saved connection with server, session and tor settings but no access_code.
        secure().edit().putBoolean("is_connected", true).putString("server_id", "s1").putString("session_id", "x")
                .putBoolean("use_tor", true).putString("h2_tor_host", "127.0.0.1").putString("h2_tor_password", "pw").commit();
        // The android.net.VpnService action is the one the system uses when it starts a VPN
        // service; without access_code no connecting status follows.
        service.withIntent(new Intent("android.net.VpnService")).startCommand(0, 1);
        settle(100);
        assertFalse(statusEvent("connecting"));
        // Once access_code is saved, even a plain intent restores, and the saved tor settings
        // rewrite protocol to hysteria2_tor and worker_endpoint to the tor host.
        secure().edit().putString("access_code", "c").commit();
        service.withIntent(new Intent()).startCommand(0, 2);
        settle(100);
        assertTrue(statusEvent("connecting"));
        assertEquals("hysteria2_tor", secure().getString("protocol", null));
        assertEquals("127.0.0.1", secure().getString("worker_endpoint", null));
        // the saved state has no assignedIp for the tunnel's checks: the restored start ends disconnected
        until(() -> statusEvent("disconnected") && !service.get().running.get());
        // a restore while running is skipped
        service.get().running.set(true);
        events.clear();
        service.withIntent(new Intent("android.net.VpnService")).startCommand(0, 3);
        settle(100);
        // No status at all is emitted for the skipped restore.
        assertTrue(events.isEmpty());
        service.get().running.set(false);
        // a plain Hysteria2 restore keeps the saved host for the next save
        secure().edit().putBoolean("use_tor", false).putString("protocol", "hysteria2").commit();
        service.withIntent(new Intent()).startCommand(0, 4);
        settle(100);
        assertEquals("127.0.0.1", secure().getString("worker_endpoint", null));
        until(() -> statusEvent("disconnected") && !service.get().running.get());
    }

    @Test
    public void snapshotRedactsSecretsByWholeName() {
        // PASSWORD and obfs_password are replaced, while user_password, which only contains the
        // word, and server_id are kept.
        secure().edit().putString("access_code", "a").putString("PASSWORD", "b").putString("user_password", "c")
                .putString("obfs_password", "d").putString("server_id", "s1").commit();
        Map<?, ?> data = (Map<?, ?>) ((Map<?, ?>) call("debugGetSharedPreferencesSnapshot", null)).get("connectionData");
        assertEquals(Map.of("access_code", "[REDACTED]", "PASSWORD", "[REDACTED]", "user_password", "c",
                "obfs_password", "[REDACTED]", "server_id", "s1"), data);
    }

    @Test
    public void connectionInfoNeedsAHeartbeatUnderTenSeconds() {
        // is_connected with no heartbeat gives null; a heartbeat 9 000 ms old gives the info, and
        // one 10 000 ms old gives null again.
        secure().edit().putBoolean("is_connected", true).putString("server_id", "s1").commit();
        assertNull(call("getActiveConnectionInfo", null));
        prefs("mori_vpn_heartbeat").edit().putLong("last_heartbeat", System.currentTimeMillis() - 9_000).commit();
        Map<?, ?> info = (Map<?, ?>) call("getActiveConnectionInfo", null);
        assertEquals("s1", info.get("server_id"));
        // With no saved country the code comes back as XX.
        assertEquals("XX", info.get("server_country_code"));
        prefs("mori_vpn_heartbeat").edit().putLong("last_heartbeat", System.currentTimeMillis() - 10_000).commit();
        assertNull(call("getActiveConnectionInfo", null));
        // A stale heartbeat does not clear the saved connected flag.
        assertTrue(secure().getBoolean("is_connected", false));
        secure().edit().putBoolean("is_connected", false).commit();
        prefs("mori_vpn_heartbeat").edit().putLong("last_heartbeat", System.currentTimeMillis()).commit();
        // A fresh heartbeat alone is not enough once is_connected is false.
        assertNull(call("getActiveConnectionInfo", null));
    }

    @Test
    public void manufacturerTable() {
        // Each entry maps a Build manufacturer to "name severity action". A model string with a
        // sub-brand lands in its brand's CRITICAL row, while one entry gets LOW with action none.
        Map<String, String> expected = Map.of("xiaomi", "Xiaomi/POCO CRITICAL enable_autostart", "Redmi Note 9",
                "Xiaomi/POCO CRITICAL enable_autostart", "Xiaomi Inc", "Xiaomi Inc LOW none", "realme",
                "Oppo/Realme HIGH enable_autostart", "OnePlus", "OnePlus HIGH enable_autostart", "HONOR",
                "Huawei/Honor HIGH protected_apps", "samsung", "Samsung MEDIUM disable_sleep");
        expected.forEach((manufacturer, issue) -> {
            ShadowBuild.setManufacturer(manufacturer);
            Map<?, ?> info = (Map<?, ?>) call("detectManufacturerIssues", null);
            assertEquals(manufacturer, issue, info.get("manufacturerName") + " " + info.get("severity") + " " + info.get("recommendedAction"));
            // Instructions are present exactly when the action is not none.
            assertEquals(manufacturer, !issue.endsWith("none"), info.containsKey("instructions"));
        });
        ShadowBuild.setManufacturer("POCO");
        assertEquals(true, call("openManufacturerSettings", null));
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity",
                Shadows.shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        ShadowBuild.setManufacturer("huawei");
        assertEquals(true, call("openManufacturerSettings", null));
        assertEquals("com.huawei.systemmanager", Shadows.shadowOf(application).getNextStartedActivity().getComponent().getPackageName());
        // a vendor screen that isn't there falls back to the app's details
        Shadows.shadowOf(application).checkActivities(true);
        assertEquals(false, call("openManufacturerSettings", null));
    }

    @Test
    public void relayArgumentsAreChecked() throws Exception {
        // freePort supplies a local port that is free at the time.
        Map<String, Object> arguments = new HashMap<>(Map.of("relayDomain", "127.0.0.1", "relayPort", 8443,
                "password", "pw", "obfsPassword", "ob", "localPort", V2rayPluginTest.freePort()));
        for (String key : List.of("relayDomain", "relayPort", "password", "obfsPassword", "localPort")) {
            Map<String, Object> missing = new HashMap<>(arguments);
            missing.remove(key);
            // Dropping each required key in turn gives error code BAD_ARGS with message "Missing
            // <key>".
            assertEquals("error BAD_ARGS Missing " + key, call("startRelayProxy", missing));
        }
        arguments.put("relayPort", 8443L);
        // A Long port fails the cast; the error code here is literally "error", hence "error error
        // class java.lang.Long...".
        assertTrue(call("startRelayProxy", arguments).toString().startsWith("error error class java.lang.Long cannot be cast"));
        // The failed start leaves no proxy running.
        assertEquals(false, call("isRelayProxyRunning", null));
        arguments.put("relayPort", 8443);
        assertEquals(true, call("startRelayProxy", arguments));
        // A new free port, so the check below turns on the running proxy and not on a port clash.
        arguments.put("localPort", V2rayPluginTest.freePort());
        // a second start while running answers true and keeps the first proxy
        assertEquals(true, call("startRelayProxy", arguments));
        assertEquals(true, call("stopRelayProxy", null));
    }
}
