/*
 * Tests drive the VPN plug-in through the `call(...)` helper from VpnHost, which answers with each
 * method's reply. They then check what the plug-in produced: the status events gathered in
 * `events`, the tunnel descriptions in `tuns`, the posted notification and values saved in shared
 * preferences. `hysteria2()` builds the base connection config that the other tests copy and
 * extend. `connect()` sends a config and blocks until the service has reached a final state. Later
 * checks in each test rely on the state left by the earlier steps in that same test.
 */
package app.vpn2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import app.v2ray.V2rayPluginTest;
import com.renrolix.mori_vpn_plugin.vpn.RenroLixService;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVpnService;

/** One test a job group, through the plug-in as GeneratedPluginRegistrant attaches it. */
public class VpnPluginTest extends VpnHost {
    /**
     * The `Map.of` results cannot be changed, so they are copied into a HashMap; callers can then
     * put or replace keys such as `server_id`, `use_tor` or `vless_reality`.
     */
    static Map<String, Object> hysteria2() {
        Map<String, Object> config = new HashMap<>(Map.of("assignedIp", "10.8.0.2", "serverEndpoint", "127.0.0.1:8443",
                "serverPublicKey", "pk", "privateKey", "sk", "host", "127.0.0.1", "h2_password", "pw"));
        // `server_latency_ms` is the Integer 42, and `connection()` expects that same Integer back
        // from `getActiveConnectionInfo`.
        config.putAll(Map.of("server_id", "s1", "session_id", "sess1", "access_code", "code1", "server_latency_ms", 42));
        return config;
    }

    /**
     * The call must answer true. The wait then ends on a connected or invalid status, or when the
     * service is gone while only connecting was reported. `&&` binds tighter than `||`, so the
     * last case needs both conditions.
     */
    void connect(Map<String, Object> config) {
        assertEquals(true, call("connect", Map.of("config", config)));
        until(() -> statusEvent("connected") || statusEvent("invalid") || service == null && statusEvent("connecting"));
    }

    Notification notification() {
        // Reads back the notification posted under id 4242, so tests can check its current text
        // and actions.
        return Shadows.shadowOf(application.getSystemService(NotificationManager.class)).getNotification(4242);
    }

    @Test
    public void permission() {
        // A null prepare result means VpnService.prepare reports consent already granted, so
        // requestPermission answers true without a dialog.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, call("requestPermission", null));
        // A non-null intent means a consent dialog is needed. The answer then follows the
        // `consent` field: false gives false, true gives true.
        ShadowVpnService.setPrepareResult(new Intent("com.android.vpndialogs.ConfirmDialog"));
        consent = false;
        assertEquals(false, call("requestPermission", null));
        consent = true;
        assertEquals(true, call("requestPermission", null));
        ShadowVpnService.setPrepareResult(new Intent("com.android.vpndialogs.ConfirmDialog"));
        // With the plug-ins detached from the activity, the dialog cannot be shown and the request
        // answers false.
        activity.get().getFlutterEngine().getPlugins().detachFromActivity();
        assertEquals(false, call("requestPermission", null));
    }

    @Test
    public void connection() {
        // Without a `config` key, connect replies with a BAD_ARGS error rather than starting the
        // service.
        assertEquals("error BAD_ARGS Missing config", call("connect", Map.of()));
        connect(hysteria2());
        // The first event is the initial disconnected status, followed by connecting and then
        // connected.
        assertEquals(List.of("{type=status, status=disconnected}", "{type=status, status=connecting}",
                "{type=status, status=connected}"), events.stream().map(Object::toString).toList());
        assertEquals(List.of("Example Tunnel [172.19.0.1/30, fdfe:dcba:9876:0:0:0:0:1/126]"), tuns);
        assertEquals(Map.of("status", "connected"), call("getStatus", null));
        Map<?, ?> info = (Map<?, ?>) call("getActiveConnectionInfo", null);
        assertEquals("s1", info.get("server_id"));
        assertEquals("hysteria2", info.get("protocol"));
        assertEquals(42, info.get("server_latency_ms"));
        // The config carries no city, so the info reports "Unknown".
        assertEquals("Unknown", info.get("server_city"));
        assertEquals("Connected", notification().extras.getString(Notification.EXTRA_TEXT));
        events.clear();
        // A listener that subscribes again first receives the current status, here connected.
        listen();
        assertEquals("{type=status, status=connected}", events.get(0).toString());

        // With `enableBlockMode` false, disconnect tears the tunnel down; `killSwitch()` shows
        // that disconnect with no arguments enters block mode instead.
        assertNull(call("disconnect", Map.of("enableBlockMode", false)));
        until(() -> statusEvent("disconnected"));
        assertNull(call("getActiveConnectionInfo", null));
        assertTrue(service.get().tunInterface == null && !service.get().running.get());
        assertEquals(true, call("clearSavedConnectionState", null));
        // A method name the plug-in does not know answers notImplemented.
        assertEquals("notImplemented", call("noSuchMethod", null));
    }

    @Test
    public void switchingServersEndsConnectedToTheSecond() throws Exception {
        connect(hysteria2());
        Map<String, Object> second = hysteria2();
        second.put("server_id", "s2");
        // A second CONNECT reaches the running service, as two connects in quick succession do.
        service.withIntent(new Intent(application, RenroLixService.class)
                .setAction("com.renrolix.mori_vpn_plugin.vpn.CONNECT").putExtra("extra_config", new HashMap<>(second)))
                .startCommand(0, 1);
        // The new tun opens before the main thread runs the first tunnel's deferred cleanup.
        for (int i = 0; i < 500 && tuns.size() < 2; i++) Thread.sleep(10);
        // The wait gives the first tunnel's deferred cleanup time to run. The checks below then
        // show that the cleanup did not close the second tunnel or change the status, server or
        // notification.
        settle(1500);
        assertEquals(Map.of("status", "connected"), call("getStatus", null));
        assertEquals("s2", ((Map<?, ?>) call("getActiveConnectionInfo", null)).get("server_id"));
        assertEquals("Connected", notification().extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(service.get().tunInterface);
    }

    @Test
    public void torAndVlessRealityConnect() {
        // Setting `use_tor` together with a `hysteria2_tor` block makes the reported protocol
        // "hysteria2_tor".
        Map<String, Object> tor = hysteria2();
        tor.put("use_tor", true);
        tor.put("hysteria2_tor", Map.of("host", "127.0.0.1", "port", "9443", "password", "torpw"));
        connect(tor);
        assertEquals("hysteria2_tor", ((Map<?, ?>) call("getActiveConnectionInfo", null)).get("protocol"));
        Map<String, Object> vless = hysteria2();
        vless.put("vless_reality", Map.of("relay_host", "localhost", "relay_port", 443, "uuid", "u-1",
                "tls_sni", "localhost", "reality_public_key", "rpk", "reality_short_id", "ab"));
        // Events are cleared so that `statusEvent("connected")` refers to the VLESS connection.
        // `connect()` also returns on "invalid", so the assertion tells the two apart.
        events.clear();
        connect(vless);
        assertTrue(statusEvent("connected"));
        // Each connect opens its own tunnel, so two tunnels were opened in this test.
        assertEquals(2, tuns.size());
    }

    @Test
    public void killSwitch() throws Exception {
        // In block mode the given address is used as a /32, paired with a fixed IPv6 /128.
        assertEquals(true, call("startBlockMode", Map.of("assignedIp", "10.9.9.9")));
        until(() -> tuns.size() == 1);
        assertEquals("Example Tunnel - Kill Switch [10.9.9.9/32, fd00:dead:beef:0:0:0:0:1/128]", tuns.get(0));
        assertEquals("Kill Switch Active", notification().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(service.get().blockMode);
        // what reaches the kill-switch tunnel is read and dropped
        until(() -> service.get().tunInterface != null);
        // 100 bytes are written to the first tunnel's file. The test's channel reads through the
        // same descriptor, so the position it shares with the service reaches 100 once the service
        // has read all of it.
        java.nio.file.Files.write(tunFiles.get(0).toPath(), new byte[100]);
        java.nio.channels.FileChannel tun = new java.io.FileInputStream(service.get().tunInterface.getFileDescriptor()).getChannel();
        until(() -> {
            try {
                return tun.position() == 100;
            } catch (java.io.IOException e) {
                // An IOException while reading the position fails the test at once.
                throw new AssertionError(e);
            }
        });
        // block mode leaves the main thread free while the kill-switch tunnel waits to open
        long started = System.nanoTime();
        service.withIntent(new Intent("com.renrolix.mori_vpn_plugin.vpn.BLOCK_MODE")).startCommand(0, 2);
        // Handling the BLOCK_MODE intent must return within 0.5 s (500,000,000 ns), even though
        // the tunnel opens afterwards.
        assertTrue(System.nanoTime() - started < 500_000_000L);
        until(() -> tuns.size() == 2);
        // disconnect goes to block mode by default, with the default address
        assertNull(call("disconnect", null));
        until(() -> tuns.size() == 3);
        assertTrue(tuns.get(2).contains("10.255.255.1/32"));
        assertEquals(true, call("stopBlockMode", null));
        until(() -> !service.get().blockMode);

        assertEquals(true, call("setExcludedRoutes", Map.of("ipv4", List.of("10.0.0.0/8", 5, "10.0.0.0/8"))));
        assertEquals(true, call("setKillSwitch", Map.of("enabled", true, "allowlist", Map.of("domains", List.of("a.localhost")))));
        assertEquals(Set.of("10.0.0.0/8"), prefs("vpn_prefs").getStringSet("excluded_ipv4", null));
        assertTrue(prefs("vpn_prefs").getBoolean("killswitch_enabled", false));
        // `updateAllowlist` replaces the saved domains, so a.localhost from `setKillSwitch` is
        // gone.
        assertEquals(true, call("updateAllowlist", Map.of("allowlist", Map.of("domains", List.of("b.localhost", "c.localhost")))));
        assertEquals(Set.of("b.localhost", "c.localhost"), prefs("vpn_prefs").getStringSet("killswitch_domains", null));
    }

    @Test
    public void serviceActions() throws Exception {
        connect(hysteria2());
        long first = prefs("mori_vpn_heartbeat").getLong("last_heartbeat", 0);
        // The short sleep lets the clock advance before the wait, so a heartbeat written during
        // `settle(5_100)` can be strictly greater than `first`.
        Thread.sleep(5);
        settle(5_100);
        assertTrue(prefs("mori_vpn_heartbeat").getLong("last_heartbeat", 0) > first);

        // Removing the task schedules an alarm; its PendingIntent carries the
        // RESTART_SERVICE_AFTER_TASK_REMOVED action.
        service.get().onTaskRemoved(null);
        ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(application.getSystemService(android.app.AlarmManager.class))
                .peekNextScheduledAlarm();
        assertEquals("RESTART_SERVICE_AFTER_TASK_REMOVED", Shadows.shadowOf(alarm.operation).getSavedIntent().getAction());

        // The notification's first action is Disconnect. Sending it disconnects, giving four
        // events in all (disconnected, connecting, connected, disconnected), and removes the
        // heartbeat key.
        Notification.Action disconnect = notification().actions[0];
        assertEquals("Disconnect", disconnect.title.toString());
        disconnect.actionIntent.send();
        until(() -> statusEvent("disconnected") && events.size() == 4);
        assertFalse(prefs("mori_vpn_heartbeat").contains("last_heartbeat"));

        // The FORCE_STOP action makes the service stop itself.
        service.withIntent(new Intent("com.renrolix.mori_vpn_plugin.vpn.FORCE_STOP")).startCommand(0, 2);
        assertTrue(Shadows.shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void batteryAndManufacturer() {
        assertEquals(false, call("checkBatteryOptimization", null));
        assertEquals(true, call("requestBatteryOptimizationExemption", null));
        Intent asked = Shadows.shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        // The exemption request names the app package in a `package:` URI.
        assertEquals("package:com.renrolix.mori_vpn_mobile", asked.getDataString());
        assertEquals("LOW", ((Map<?, ?>) call("detectManufacturerIssues", null)).get("severity"));
        assertEquals(true, call("openManufacturerSettings", null));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Shadows.shadowOf(application).getNextStartedActivity().getAction());
    }

    @Test
    public void diagnostics() {
        // Diagnostics start enabled. Once disabled, there is no report: `getDiagnosticReport`
        // gives null and `hasDiagnosticReport` false.
        assertEquals(true, call("isDiagnosticEnabled", null));
        assertNull(call("setDiagnosticEnabled", Map.of("enabled", false)));
        assertEquals(false, call("isDiagnosticEnabled", null));
        assertNull(call("getDiagnosticReport", null));
        assertEquals(false, call("hasDiagnosticReport", null));
        // An entry is added straight to the DiagnosticsManager singleton's list, and
        // `resetDiagnostics` must empty it.
        diagnostics.DiagnosticsManager.getInstance().getLockedState().getList().add("entry");
        assertNull(call("resetDiagnostics", null));
        assertTrue(diagnostics.DiagnosticsManager.getInstance().getLockedState().getList().isEmpty());
    }

    @Test
    public void relayProxy() throws Exception {
        // The relay proxy listens on a free local port. Opening a socket to that port shows that
        // it is accepting connections.
        int port = V2rayPluginTest.freePort();
        assertEquals(false, call("isRelayProxyRunning", null));
        assertEquals(true, call("startRelayProxy", Map.of("relayDomain", "localhost", "relayPort", 8443,
                "password", "pw", "obfsPassword", "ob", "localPort", port)));
        assertEquals(true, call("isRelayProxyRunning", null));
        new Socket("127.0.0.1", port).close();
        assertEquals(true, call("stopRelayProxy", null));
        // Stopping can finish after `stopRelayProxy` answers, so the test waits for the running
        // flag to turn false.
        until(() -> Boolean.FALSE.equals(call("isRelayProxyRunning", null)));
    }
}
