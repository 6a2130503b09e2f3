/*
 * Runs the plug-in end to end through the Flutter engine of a real MainActivity. Tests invoke
 * method-channel calls as the Dart side would, and run() keeps the main looper moving and hands
 * every service start the app asks for to one Robolectric-built V2rayVPNService. Results are
 * checked through method replies, the status events gathered by sink, real local sockets and the
 * static fields of ConfigUrlHolder. Local HttpServers answer after a chosen delay and are the
 * targets the configs proxy to. Because ConfigUrlHolder's state is static, stop() stops the core
 * and resets that state after each test, and it also shuts the servers down.
 */
package app.v2ray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import app.config.ConfigUrlHolder;
import app.config.V2rayConfig;
import app.config.V2rayConfigParser;
import com.jalnozo.v2ray.v2ray.services.ConnectActivity;
import com.jalnozo.v2ray.v2ray.services.V2rayTileService;
import com.jalnozo.v2ray.v2ray.services.V2rayVPNService;
import com.renrolix.mori_vpn_mobile.MainActivity;
import com.renrolix.mori_vpn_plugin.R;
import com.sun.net.httpserver.HttpServer;
import app.v2ray.plugin.V2rayPlugin;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTileService;
import org.robolectric.shadows.ShadowVpnService;

/** The V2Ray plug-in as GeneratedPluginRegistrant attaches it to MainActivity's engine, called from the Dart side. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {V2rayPluginTest.TunDevice.class, V2rayPluginTest.QuickSettings.class})
public class V2rayPluginTest {
    // The activity is set up once per test; its engine's DartExecutor carries every channel call
    // made by the tests.
    private ActivityController<MainActivity> main;
    private DartExecutor dart;
    // This stays null until run() sees the first service start; the same controller then receives
    // every later start.
    private ServiceController<V2rayVPNService> service;
    // This holds every status event in arrival order, and error codes as well, so tests can wait
    // on its size or read its last element.
    private final List<Object> events = new ArrayList<>();
    /** The Dart side's listener to the status events. */
    private final EventChannel.EventSink sink = new EventChannel.EventSink() {
        @Override public void success(Object event) { events.add(event); }
        // An error is stored as its code string, so failures and events end up in the one list.
        @Override public void error(String code, String message, Object details) { events.add(code); }
        @Override public void endOfStream() {}
    };
    // Every server started by server() is kept here so that stop() can shut them all down.
    private final List<HttpServer> servers = new ArrayList<>();

    /** The device's tun, which Robolectric lacks: a file. */
    @Implements(VpnService.Builder.class)
    public static class TunDevice {
        /**
         * The returned descriptor is a real file opened for reading and writing, so the service
         * gets a usable file descriptor in place of a tun device.
         */
        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
        }

        /**
         * Excluding an app from the tunnel does nothing here.
         */
        @Implementation
        protected VpnService.Builder addDisallowedApplication(String app) {
            return null;
        }
    }

    /** The quick-settings panel: starts what the tile hands it. */
    @Implements(TileService.class)
    public static class QuickSettings extends ShadowTileService {
        /**
         * Sending the PendingIntent at once turns the tile's request into a started activity that
         * the tile test can pick up.
         */
        @Implementation
        protected void startActivityAndCollapse(PendingIntent pendingIntent) throws Exception {
            pendingIntent.send();
        }
    }

    @Before
    public void start() {
        // A null prepare result means VpnService.prepare needs no consent; tests that want a
        // consent screen set an intent and clear it again.
        ShadowVpnService.setPrepareResult(null);
        pluginregistry.PluginRegistry.INSTANCE.setAppContext(null); // the VPN plug-in's one application a process
        // setup() takes the activity through create, start and resume, which attaches its engine
        // and the plug-in.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        dart = main.get().getFlutterEngine().getDartExecutor();
        // Subscribing here means status events sent later by the plug-in land in events.
        dart.listenFromDart("v2ray_myanmar/status", null, sink, result(reply -> {}));
    }

    // Success passes its value, error passes its code and notImplemented passes a marker string,
    // so one consumer sees every kind of reply.
    private static MethodChannel.Result result(java.util.function.Consumer<Object> reply) {
        return new MethodChannel.Result() {
            @Override public void success(Object result) { reply.accept(result); }
            @Override public void error(String code, String message, Object details) { reply.accept(code); }
            @Override public void notImplemented() { reply.accept("notImplemented"); }
        };
    }

    @After
    public void stop() {
        // The core is stopped through the channel, the way the app stops it, before the static
        // state is reset.
        call("stopV2Ray", null);
        ConfigUrlHolder.mode = ConfigUrlHolder.ConfigFlags.VPN_TUN;
        ConfigUrlHolder.failoverConfigs = null;
        ConfigUrlHolder.activeConfig = null;
        // A delay of 0 stops each server at once, without waiting for open exchanges.
        for (HttpServer server : servers) server.stop(0);
    }

    /** Calls a method from the Dart side and waits for its reply, running the services the app starts. */
    private Object call(String method, Map<String, Object> arguments) {
        // If no reply comes within the wait below, the caller gets "no reply".
        Object[] reply = {"no reply"};
        CountDownLatch replied = new CountDownLatch(1);
        dart.invokeMethodFromDart("v2ray_myanmar", method, arguments, result(value -> {
            reply[0] = value;
            replied.countDown();
        }));
        // The reply may come on another thread, so the looper and services keep running until the
        // latch opens or 10 seconds pass.
        run(() -> replied.getCount() == 0, 10_000);
        // Another 100 ms of pumping lets work that follows a reply, such as a service start or a
        // status event, finish before the caller checks.
        run(() -> false, 100);
        return reply[0];
    }

    private void run(java.util.function.BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is tested before each pass, so a condition that is already true returns at
        // once, and one that is always false runs until the deadline.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // Service starts the app asks for are not run by Robolectric itself; each one found is
            // handed to the controller here.
            Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null) {
                if (service == null) service = Robolectric.buildService(V2rayVPNService.class).create();
                // The service's onStartCommand gets flags 0 and start id 1 for every start.
                service.withIntent(started).startCommand(0, 1);
            }
            try {
                // The short sleep gives background threads, such as the core and health checks,
                // time to make progress between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate between key and value, so keys must be Strings and the count must be
        // even, or the cast or the index fails.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    public static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port, which is closed again before it is
        // used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A local server that answers every request, proxied or not, with 204 after a delay. */
    private int server(long delayMs) throws Exception {
        // Port 0 picks a free loopback port, which is returned at the end.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // An interrupted sleep is ignored, so the reply is still sent.
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
            }
            // Status 204 with length -1 sends a response that has no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    private static String config(int serverPort, int socksPort, int httpPort) throws Exception {
        // The config has a socks inbound and an http inbound on loopback at the given ports, and
        // one vless outbound to the local server, so the test can connect to the ports and time
        // requests through them.
        return "{\"inbounds\":[{\"protocol\":\"socks\",\"listen\":\"127.0.0.1\",\"port\":" + socksPort
                + ",\"settings\":{}},{\"protocol\":\"http\",\"listen\":\"127.0.0.1\",\"port\":" + httpPort + "}],"
                + "\"outbounds\":[{\"protocol\":\"vless\",\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":"
                + serverPort + "}]}}]}";
    }

    private static boolean listening(int port) {
        // Any failure to connect, whatever its cause, counts as not listening.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void proxyOnlyRunsTheCoreAloneWithStatusUntilStopped() throws Exception {
        int socks = freePort(), http = freePort();
        String config = config(server(0), socks, http);
        // proxy_only starts the core without a tun device.
        call("startV2Ray", args("remark", "home", "config", config, "proxy_only", true));
        // Waits for at least two status events, or for 5 seconds to pass.
        run(() -> events.size() >= 2, 5000);

        assertEquals("V2RAY_CONNECTED", call("getState", null));
        assertEquals("PROXY_ONLY", call("getMode", null));
        assertTrue(listening(socks) && listening(http));
        assertEquals(args("localSocksPort", socks, "localHttpPort", http), call("getLocalProxyPorts", null));
        // The first event carries the state, a zero duration and the remark given at start.
        assertEquals(Map.of("state", "V2RAY_CONNECTED", "duration", "00:00:00", "remark", "home"), events.get(0));
        // The start is saved as JSON in shared preferences, which lets the tile and
        // ConnectActivity repeat it later.
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("v2mm_last", Context.MODE_PRIVATE)
                .getString("last_start", null);
        assertEquals(config, new JSONObject(saved).getString("config"));
        // In proxy-only mode no tun2socks process is started.
        assertNull(service.get().tun2socksProcess);

        call("stopV2Ray", null);
        assertEquals("V2RAY_DISCONNECTED", call("getState", null));
        assertEquals("V2RAY_DISCONNECTED", ((Map<?, ?>) events.get(events.size() - 1)).get("state"));
        // After the stop the core no longer listens on its socks port.
        assertFalse(listening(socks));
    }

    @Test
    public void vpnTunRunsTun2socksOnTheTunAndTheCore() throws Exception {
        // A temporary folder becomes the app's native library folder, so the service runs the
        // script written below as its tun2socks binary.
        File libs = Files.createTempDirectory("libs").toFile();
        File tun2socks = new File(libs, "libtun2socks.so");
        // Like the real one, this tun2socks takes a moment to exit after it is told to stop.
        Files.write(tun2socks.toPath(), ("#!/bin/sh\npython3 " + new File("stubs/tun2socks/libtun2socks.so")
                .getAbsolutePath() + " \"$@\" & child=$!\ntrap 'sleep 0.5; kill $child; exit' TERM\nwait\n").getBytes());
        tun2socks.setExecutable(true);
        // This points the service at the temporary folder that holds the script.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libs.getPath();
        int socks = freePort();

        call("startV2Ray", args("remark", "tun", "config", config(server(0), socks, freePort()),
                "enable_ipv6", true));
        // The socket file appears in the app's files folder once tun2socks has started, so the
        // test waits for it.
        File sock = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sock_path");
        run(sock::exists, 10_000);

        assertEquals("V2RAY_CONNECTED", call("getState", null));
        assertTrue(service.get().tun2socksProcess.isAlive());
        assertTrue("tun2socks listens on the socket file", sock.exists());
        assertTrue(listening(socks));
        Map<?, ?> diagnostics = (Map<?, ?>) call("getDiagnostics", null);
        // The reported IPv6 tun address is present because enable_ipv6 was passed as true.
        assertEquals("fd00:1:fd00::1/126", diagnostics.get("tunIPv6Addr"));
        assertEquals(true, diagnostics.get("coreRunning"));
        Process process = service.get().tun2socksProcess;
        // A second start while connected must stop the running tun2socks; its trap delays the exit
        // by half a second, and the test allows 5 seconds.
        call("startV2Ray", args("remark", "tun", "config", config(server(0), freePort(), freePort())));
        assertTrue("a new start stops the running tun2socks", process.waitFor(5, TimeUnit.SECONDS));
        // Waits a second so that a process started late would show up in the count.
        run(() -> false, 1000);
        assertEquals("one tun2socks runs after a new start", 1, tun2socksRunning());
        call("stopV2Ray", null);
        // The trap makes the exit lag behind the stop, so the count is polled for up to 5 seconds.
        run(() -> tun2socksRunning() == 0, 5000);
        assertEquals("no tun2socks is left after the stop", 0, tun2socksRunning());
    }

    private static long tun2socksRunning() {
        // This counts the live child processes of the test JVM whose command line contains
        // "libtun2socks", which includes the script and the stub it starts.
        return ProcessHandle.current().children()
                .filter(p -> p.isAlive() && p.info().commandLine().orElse("").contains("libtun2socks")).count();
    }

    @Test
    public void delaysVersionAppsAndPermission() throws Exception {
        String url = "http://127.0.0.1:" + server(0) + "/generate_204";
        // The outbound's server replies after 300 ms, so the measured delay must be at least 300
        // ms and is capped at 5 seconds to allow for a slow machine.
        int delay = (Integer) call("getServerDelay", args("config", config(server(300), 1, 2), "url", url));
        assertTrue("delay " + delay, delay >= 300 && delay < 5000);
        // A config that is not valid JSON gives -1.
        assertEquals(-1, call("getServerDelay", args("config", "{\"inbounds\": [", "url", url)));
        // With no connection running, the connected delay is -1.
        assertEquals(-1, call("getConnectedServerDelay", args("url", url)));
        // The only app listed is this one, with its package and label.
        assertEquals(List.of(Map.of("packageName", "com.renrolix.mori_vpn_mobile", "appName", "Mori VPN")),
                call("getInstalledApps", null));

        call("startV2Ray", args("remark", "r", "config", config(server(0), freePort(), freePort()), "proxy_only", true));
        int connected = (Integer) call("getConnectedServerDelay", args("url", url));
        // The running config's server replies at once, so the connected delay must be under 300
        // ms.
        assertTrue("connected delay " + connected, connected > 0 && connected < 300);

        ShadowVpnService.setPrepareResult(new Intent("consent"));
        // A non-null prepare result means consent is still needed, so the check returns false.
        assertEquals(false, call("checkPermission", null));
        ShadowActivity activity = Shadows.shadowOf(main.get());
        // Each answer is tried once: cancel must reply false and OK must reply true.
        for (int answer : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            Object[] reply = {null};
            dart.invokeMethodFromDart("v2ray_myanmar", "requestPermission", null, result(value -> reply[0] = value));
            ShadowActivity.IntentForResult asked = activity.getNextStartedActivityForResult();
            while (asked.requestCode != 24) asked = activity.getNextStartedActivityForResult();
            // No reply comes until the consent result arrives.
            assertNull(reply[0]);
            activity.receiveResult(asked.intent, answer, null);
            assertEquals(answer == Activity.RESULT_OK, reply[0]);
        }
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, call("checkPermission", null));
    }

    @Test
    public void modeChangesOnlyWhileDisconnected() throws Exception {
        // The mode name is matched after trimming and without regard to case, so " proxy " becomes
        // PROXY_ONLY.
        assertEquals("PROXY_ONLY", call("setMode", args("mode", " proxy ")));
        assertEquals("VPN_TUN", call("setMode", args("mode", "vpn")));
        // A name that is not recognised replies VPN_TUN here.
        assertEquals("VPN_TUN", call("setMode", args("mode", "other")));
        call("setMode", args("mode", "PROXY_ONLY"));
        call("startV2Ray", args("remark", "r", "config", config(server(0), freePort(), freePort())));
        assertEquals("V2RAY_CONNECTED", call("getState", null));
        // While connected, the request is ignored and the current mode is returned.
        assertEquals("PROXY_ONLY", call("setMode", args("mode", "VPN_TUN")));
        // A restart with proxy_only while connected keeps PROXY_ONLY.
        call("startV2Ray", args("remark", "r", "config", config(server(0), freePort(), freePort()), "proxy_only", true));
        assertEquals("PROXY_ONLY", call("getMode", null));
        call("stopV2Ray", null);
        // Once disconnected, the mode can change again.
        assertEquals("VPN_TUN", call("setMode", args("mode", "VPN_TUN")));
    }

    @Test
    public void failoverSwitchesOnlyToAStrictlyFasterConfig() throws Exception {
        // A server with no delay is the URL that health checks time.
        String url = "http://127.0.0.1:" + server(0) + "/";
        int slowSocks = freePort(), fastSocks = freePort();
        String slow = config(server(600), slowSocks, freePort());
        // The fallbacks are a config that is not JSON, one slower than the primary, one faster,
        // and one fastest; only the fastest has a known socks port to wait on.
        ArrayList<String> fallbacks = new ArrayList<>(List.of("broken", config(server(900), freePort(), freePort()),
                config(server(300), freePort(), freePort()), config(server(0), fastSocks, freePort())));
        // This call has no connection to time, but it records the test URL that the watchdog's
        // health checks use.
        call("getConnectedServerDelay", args("url", url));
        call("startV2Ray", args("remark", "r", "config", slow, "proxy_only", true, "enable_watchdog", true,
                "failover_configs", fallbacks, "failover_threshold_ms", 200, "health_check_interval_ms", 300));
        // The primary replies after 600 ms, which is above the 200 ms threshold, so health checks
        // every 300 ms make the watchdog fail over until the fastest config is active, within 15
        // seconds.
        run(() -> ConfigUrlHolder.activeConfig.socksPort == fastSocks, 15_000);

        // The diagnostics report a failover count of 3 after the switch.
        assertEquals(3, ((Map<?, ?>) call("getDiagnostics", null)).get("failoverCount"));
        assertEquals(fastSocks, ((Map<?, ?>) call("getLocalProxyPorts", null)).get("localSocksPort"));
        assertTrue(listening(fastSocks));
        // After the switch the core listens on the new socks port only.
        assertFalse(listening(slowSocks));

        // Without a faster fallback, the current config stays.
        int socks = freePort();
        // The primary replies after 300 ms and its only fallback after 600 ms, so no fallback is
        // faster and the port stays the same.
        call("startV2Ray", args("remark", "r", "config", config(server(300), socks, freePort()), "proxy_only", true,
                "enable_watchdog", true, "failover_configs", new ArrayList<>(List.of(slow)),
                "health_check_interval_ms", 200));
        run(() -> false, 2000);
        assertEquals(socks, ConfigUrlHolder.activeConfig.socksPort);

        // A faster fallback that fails to start (its port is taken) ends the connection.
        try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            call("startV2Ray", args("remark", "r", "config", config(server(600), freePort(), freePort()), "proxy_only", true,
                    "enable_watchdog", true, "failover_configs", new ArrayList<>(List.of(config(server(0), taken.getLocalPort(), freePort()))),
                    "failover_threshold_ms", 200, "health_check_interval_ms", 300));
            // A failed switch ends the connection; the test waits until the last status event
            // reports the disconnect.
            run(() -> "V2RAY_DISCONNECTED".equals(((Map<?, ?>) events.get(events.size() - 1)).get("state")), 10_000);
            assertEquals("V2RAY_DISCONNECTED", call("getState", null));
            // After that, no config is active.
            assertNull(ConfigUrlHolder.activeConfig);
        }
    }

    @Test
    public void watchdogWithoutATestUrlKeepsAHealthyConfig() throws Exception {
        // With no test URL the watchdog has nothing to time, so the faster fallback must not be
        // chosen.
        ConfigUrlHolder.testUrl = null; // Dart has not called getConnectedServerDelay
        int socks = freePort();
        call("startV2Ray", args("remark", "r", "config", config(server(100), socks, freePort()), "proxy_only", true,
                "enable_watchdog", true, "failover_configs", new ArrayList<>(List.of(config(server(0), freePort(), freePort()))),
                "failover_threshold_ms", 1000, "health_check_interval_ms", 200));
        // Several 200 ms check intervals pass during this wait.
        run(() -> false, 1500);
        assertEquals(socks, ConfigUrlHolder.activeConfig.socksPort);
    }

    @Test
    public void stopDuringAHealthCheckLeavesNoCoreRunning() throws Exception {
        int fastSocks = freePort();
        // Sets the test URL so that health checks run.
        call("getConnectedServerDelay", args("url", "http://127.0.0.1:" + server(0) + "/"));
        // The primary replies after 1.5 seconds, so a health check is still waiting when the stop
        // comes at about 700 ms.
        call("startV2Ray", args("remark", "r", "config", config(server(1500), freePort(), freePort()), "proxy_only", true,
                "enable_watchdog", true, "failover_configs", new ArrayList<>(List.of(config(server(0), fastSocks, freePort()))),
                "failover_threshold_ms", 200, "health_check_interval_ms", 200));
        run(() -> false, 700);
        call("stopV2Ray", null);
        // The wait gives the check time to finish, so the test shows that it does not start the
        // fallback after the stop.
        run(() -> false, 4000);
        assertFalse(listening(fastSocks));
        assertEquals(false, ((Map<?, ?>) call("getDiagnostics", null)).get("coreRunning"));
        assertNull(((Map<?, ?>) call("getLocalProxyPorts", null)).get("localSocksPort"));
    }

    @Test
    public void statusReceiverMovesToTheActivityAfterARotation() {
        // The plug-in is attached by hand, separately from the one the activity's engine set up,
        // so its fields can be read.
        V2rayPlugin plugin = new V2rayPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), dart));
        plugin.onAttachedToActivity(new ActivityPluginBinding(main.get()));
        dart.listenFromDart("v2ray_myanmar/status", null, sink, result(reply -> {}));
        Activity rotated = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onDetachedFromActivityForConfigChanges();
        // The detach and reattach for a config change simulate a rotation to a new activity.
        plugin.onReattachedToActivityForConfigChanges(new ActivityPluginBinding(rotated));
        assertSame(rotated, plugin.activityContext);
        // Exactly one registration uses this plug-in's receiver, so moving to the new activity
        // neither drops the receiver nor adds a second one.
        assertEquals(1, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver == plugin.receiver).count());
    }

    @Test
    public void initializeGivesTheNotificationTheIconAndAppName() throws Exception {
        // The icon is found by resource name and type, and the notification must use that
        // drawable.
        call("initializeV2Ray", args("notificationIconResourceName", "ic_vpn_notification",
                "notificationIconResourceType", "drawable"));
        call("startV2Ray", args("remark", "r", "config", config(server(0), freePort(), freePort()), "proxy_only", true));
        Notification shown = Shadows.shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.drawable.ic_vpn_notification, shown.getSmallIcon().getResId());
        // The notification title checked is "Flutter V2ray".
        assertEquals("Flutter V2ray", shown.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tileShowsTheConnectionAndStopsOrStartsFromTheSavedStart() throws Exception {
        V2rayTileService tile = Robolectric.buildService(V2rayTileService.class).create().get();
        // With no start saved, the click opens ConnectActivity through the shadow's PendingIntent
        // send.
        tile.onClick();
        run(() -> false, 300);
        ActivityController<ConnectActivity> nothingSaved = Robolectric.buildActivity(ConnectActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // ConnectActivity finishes at once and starts no service when nothing is saved.
        assertTrue(nothingSaved.get().isFinishing());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        int socks = freePort();
        // This start is saved, together with its DNS servers, for the tile to repeat later.
        call("startV2Ray", args("remark", "saved", "config", config(server(0), socks, freePort()), "proxy_only", true,
                "dns_servers", new ArrayList<>(List.of("10.0.0.53"))));
        assertEquals("V2RAY_CONNECTED", call("getState", null));
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        // A click while connected stops the connection; the test waits up to 3 seconds for the
        // disconnect.
        tile.onClick();
        run(() -> ConfigUrlHolder.state == ConfigUrlHolder.ConnectionState.V2RAY_DISCONNECTED, 3000);
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        ShadowVpnService.setPrepareResult(new Intent("consent"));
        // With consent required, the click opens ConnectActivity, which asks for VPN consent with
        // the request code checked below.
        tile.onClick();
        run(() -> false, 300);
        ActivityController<ConnectActivity> connect = Robolectric.buildActivity(ConnectActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ShadowActivity.IntentForResult consent = Shadows.shadowOf(connect.get()).getNextStartedActivityForResult();
        assertEquals(9127, consent.requestCode);
        ShadowVpnService.setPrepareResult(null);
        // Granting consent lets ConnectActivity repeat the saved start and then finish.
        Shadows.shadowOf(connect.get()).receiveResult(consent.intent, Activity.RESULT_OK, null);
        run(() -> ConfigUrlHolder.state == ConfigUrlHolder.ConnectionState.V2RAY_CONNECTED, 3000);
        assertTrue(connect.get().isFinishing());
        // The restored start keeps the saved DNS servers.
        assertEquals(List.of("10.0.0.53"), service.get().currentConfig.dnsServers);
        assertTrue(listening(socks));
    }

    @Test
    public void connectActivityRestoresTheSavedStart() throws Exception {
        int socks = freePort();
        // The saved JSON mixes a string with the number 7 in blocked_apps, and it also turns on
        // DoH and proxy-only.
        JSONObject saved = new JSONObject().put("config", config(server(0), socks, freePort()))
                .put("blocked_apps", new org.json.JSONArray(List.of("a.b", 7)))
                .put("doh_url", "https://127.0.0.1/dns-query").put("prefer_doh", true).put("proxy_only", true);
        RuntimeEnvironment.getApplication().getSharedPreferences("v2mm_last", Context.MODE_PRIVATE).edit()
                .putString("last_start", saved.toString()).commit();
        // ConnectActivity starts the saved config on create and finishes without any user step.
        assertTrue(Robolectric.buildActivity(ConnectActivity.class).setup().get().isFinishing());
        run(() -> ConfigUrlHolder.state == ConfigUrlHolder.ConnectionState.V2RAY_CONNECTED, 3000);

        V2rayConfig config = service.get().currentConfig;
        // The restored config gets the remark "v2mm" instead of a saved one.
        assertEquals("v2mm", config.remark);
        // Blocked apps become direct domains, with each value turned into a string, so 7 becomes
        // "7".
        assertEquals(List.of("a.b", "7"), config.directDomains);
        assertEquals(List.of(), config.proxyDomains);
        assertTrue("ipv6 defaults to on", config.autoRun);
        // prefer_doh together with doh_url turns DNS on and makes the DoH URL the remote DNS.
        assertTrue(config.dnsEnabled);
        assertEquals("https://127.0.0.1/dns-query", config.remoteDns);
        assertEquals(ConfigUrlHolder.ConfigFlags.PROXY_ONLY, ConfigUrlHolder.mode);
        assertTrue(ConfigUrlHolder.startRequested);
    }

    private static V2rayConfig parse(String content, ArrayList<String> dns, boolean preferDoh, String doh,
            boolean fakeDns, String pool) {
        // The remark is fixed, the caller's DNS list is passed on, and a one-server fallback list
        // is added; other options are null or false.
        return V2rayConfigParser.parseConfig("r", content, null, null, null, null, null, dns, false, preferDoh, doh,
                new ArrayList<>(List.of("10.0.0.2")), fakeDns, pool, null, false);
    }

    @Test
    public void parseConfigFixesTransportsAndReturnsNullOnBadConfigs() throws Exception {
        // The insecure flag is static, so it is set only for this parse and cleared straight
        // after.
        ConfigUrlHolder.allowInsecure = true;
        String content = "{\"inbounds\":[{\"protocol\":\"socks\",\"port\":1080,\"settings\":{}},"
                + "{\"protocol\":\"http\",\"port\":1081}],\"outbounds\":["
                + "{\"settings\":{\"servers\":[{\"address\":\"127.0.0.1\",\"port\":8388}]},"
                + "\"streamSettings\":{\"security\":\"TLS\",\"wsSettings\":{\"path\":[\"ws\",\"x\"]},"
                + "\"httpSettings\":{\"path\":[\"/h\"],\"host\":\"a.test\"},\"grpcSettings\":{\"serviceName\":7}}}],"
                + "\"stats\":{\"x\":1}}";
        V2rayConfig config = parse(content, null, false, null, false, null);
        ConfigUrlHolder.allowInsecure = false;
        JSONObject json = new JSONObject(config.configJson);
        JSONObject stream = json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings");
        // A path array is reduced to its first element with a leading slash, so ["ws", "x"]
        // becomes "/ws".
        assertEquals("/ws", stream.getJSONObject("wsSettings").getString("path"));
        assertEquals("/h", stream.getJSONObject("httpSettings").getString("path"));
        // A single host string is wrapped in an array.
        assertEquals("a.test", stream.getJSONObject("httpSettings").getJSONArray("host").getString(0));
        // A serviceName that is not a string is removed.
        assertFalse(stream.getJSONObject("grpcSettings").has("serviceName"));
        // Security given as "TLS", with allowInsecure set, produces tlsSettings whose
        // allowInsecure is true.
        assertTrue(stream.getJSONObject("tlsSettings").getBoolean("allowInsecure"));
        assertTrue(json.getJSONArray("inbounds").getJSONObject(0).getJSONObject("settings").getBoolean("udp"));
        // Existing stats settings are emptied.
        assertEquals(0, json.getJSONObject("stats").length());
        assertTrue(config.policyApplied);
        assertEquals("127.0.0.1", config.address);
        // Address and port come from the first server entry, with the port kept as a string.
        assertEquals("8388", config.port);
        assertEquals(1080, config.socksPort);
        assertEquals(1081, config.httpPort);
        // Without a DNS list, a DoH URL or fake DNS, no dns block is added.
        assertNull(json.opt("dns"));

        // Text that is not JSON, a config without inbounds, and an outbound with no servers all
        // give null.
        assertNull(parse("not json", null, false, null, false, null));
        assertNull(parse("{\"outbounds\":[]}", null, false, null, false, null));
        assertNull(parse("{\"inbounds\":[],\"outbounds\":[{\"settings\":{}}]}", null, false, null, false, null));
    }

    @Test
    public void parseConfigBuildsDnsAndFakeDnsBlocks() throws Exception {
        String content = "{\"inbounds\":[{\"protocol\":\"socks\",\"port\":1080,"
                + "\"sniffing\":{\"destOverride\":[\"tls\"]}},{\"protocol\":\"http\",\"port\":1081}],"
                + "\"outbounds\":[{\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":443}]}}],"
                + "\"dns\":{\"servers\":[\"10.0.0.1\"]}}";
        ArrayList<String> dns = new ArrayList<>(List.of("10.0.0.3"));
        JSONObject doh = new JSONObject(parse(content, dns, true, "https://127.0.0.1/q", false, null).configJson);
        // With DoH preferred and a URL given, the config's own servers come first, then the DoH
        // URL, then the fallback list; the caller's list is not used.
        assertEquals("[\"10.0.0.1\",\"https:\\/\\/127.0.0.1\\/q\",\"10.0.0.2\"]",
                doh.getJSONObject("dns").getJSONArray("servers").toString());
        JSONObject plain = new JSONObject(parse(content, dns, true, "", false, null).configJson);
        // An empty DoH URL falls back to the caller's list after the config's own servers, and the
        // fallback list is left out.
        assertEquals("[\"10.0.0.1\",\"10.0.0.3\"]", plain.getJSONObject("dns").getJSONArray("servers").toString());

        JSONObject fake = new JSONObject(parse(content, null, false, null, true, "").configJson);
        // An empty pool gives the default IPv4 fake pool and no IPv6 pool.
        assertEquals("198.18.0.0/15", fake.getJSONObject("dns").getJSONObject("fakeip").getString("ipPool"));
        assertFalse(fake.getJSONObject("dns").getJSONObject("fakeip").has("ipPoolV6"));
        // An inbound that already has sniffing keeps its destOverride, and sniffing is switched
        // on.
        JSONObject kept = fake.getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing");
        assertTrue(kept.getBoolean("enabled"));
        assertEquals("[\"tls\"]", kept.getJSONArray("destOverride").toString());
        // An inbound without sniffing gets http, tls and quic.
        assertEquals("[\"http\",\"tls\",\"quic\"]", fake.getJSONArray("inbounds").getJSONObject(1)
                .getJSONObject("sniffing").getJSONArray("destOverride").toString());
    }
}
