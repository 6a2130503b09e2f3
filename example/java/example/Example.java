// The start: creates MainActivity under Robolectric as the launcher does, then plays the Dart side
// over the engine stand-in's messenger, reading the calls from a file and printing every reply,
// error, event and platform-to-Dart call. Run it through the README's command.
package example;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.IVpnManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import com.android.internal.net.VpnConfig;
import app.v2ray.V2rayPluginTest;
import app.vpn2.VpnHost;
import com.renrolix.mori_vpn_mobile.MainActivity;
import com.renrolix.mori_vpn_plugin.vpn.RenroLixService;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowVpnService;
import android.service.quicksettings.Tile;
import com.jalnozo.v2ray.v2ray.services.ConnectActivity;
import com.jalnozo.v2ray.v2ray.services.V2rayTileService;
import com.jalnozo.v2ray.v2ray.services.V2rayVPNService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnHost.NumericAddresses.class, V2rayPluginTest.QuickSettings.class})
public class Example {
    /** Longest wait for one call's reply, in ms. */
    private static final long REPLY_WAIT = 20_000;

    // Runs this class's single test through JUnit outside any build tool, prints each failure's
    // stack trace, and exits with 0 on success and 1 otherwise, so scripts can check the outcome.
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Example.class);
        result.getFailures().forEach(f -> System.out.println("example failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // Built once by run() with the launch intent; its activity is always the first entry of
    // asking.
    private ActivityController<MainActivity> controller;
    /** The running RenroLixService, as the system would run it (Robolectric runs no service by itself). */
    private ServiceController<RenroLixService> vpnService;
    // Works like vpnService: created on the first started intent for V2rayVPNService, dropped once
    // the service stops itself.
    private ServiceController<V2rayVPNService> v2rayService;
    /** The activities that may ask the person something: MainActivity, then each ConnectActivity. */
    private final List<Activity> asking = new ArrayList<>();
    // Created on the first "tile" line and reused by every later one.
    private V2rayTileService tile;
    // "none" (the default) leaves every consent screen unanswered, "allow" grants consent, and any
    // other value denies it.
    private final String consent = System.getProperty("consent", "none");

    @Test
    public void run() throws Exception {
        // With a consent value given, prepare keeps returning this intent until step() clears it
        // on "allow".
        if (!consent.equals("none")) {
            // The person has not yet consented to VPN use: VpnService.prepare asks for the consent screen.
            ShadowVpnService.setPrepareResult(new Intent("com.android.vpndialogs.ConfirmDialog"));
        }
        // The device's parts that Robolectric lacks: its key store and its tun devices.
        keystore.AndroidKeyStoreProvider.install();
        // Only establishVpn is answered; every other call on this binder returns null. The
        // returned descriptor opens a fresh temp file read-write, so the service gets a real file
        // descriptor to read and write.
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class, (IVpnManager) Proxy.newProxyInstance(
                IVpnManager.class.getClassLoader(), new Class<?>[] {IVpnManager.class}, (proxy, method, arguments) -> {
                    if (!method.getName().equals("establishVpn")) return null;
                    VpnConfig config = (VpnConfig) arguments[0];
                    // Without consent, establishVpn returns null, so the VPN builder's establish
                    // yields no interface, as on a device.
                    if (!consent.equals("none") && VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
                        System.out.println("  (the device opens no tun: the app has no VPN consent)");
                        return null;
                    }
                    System.out.println("  (the device opens a tun: " + config.session + " " + config.addresses + ")");
                    return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
                }));
        // The V2Ray service runs tun2socks from the app's native library folder.
        File libs = Files.createTempDirectory("native-libs").toFile();
        // The stub path is relative, so the command must run from the project root; Files.copy
        // throws if the stub is missing.
        File tun2socks = new File(libs, "libtun2socks.so");
        Files.copy(Paths.get("stubs/tun2socks/libtun2socks.so"), tun2socks.toPath());
        tun2socks.setExecutable(true);
        // Points the app at the temp folder, so the service finds the executable stub where it
        // looks for its native libraries.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libs.getPath();
        Intent launch = new Intent(Intent.ACTION_MAIN);
        String deeplink = System.getProperty("deeplink", "");
        // A deep link given as a system property becomes the launch intent's data, as if the app
        // had been opened from a link.
        if (!deeplink.isEmpty()) launch.setData(Uri.parse(deeplink));
        // setup() takes the activity through create, start and resume before any call is sent.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        asking.add(controller.get());
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        // Calls that the app sends to Dart on the deep-link channel are printed and answered with
        // null.
        dart.setDartMethodCallHandler("com.renrolix.deeplink", printer("com.renrolix.deeplink"));

        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")));
        for (String line : lines) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // At most three parts, so JSON arguments may hold spaces: "vpn connect {\"a\": 1}"
            // gives "vpn", "connect" and "{\"a\": 1}".
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("intent")) {
                // "intent <uri>" delivers a VIEW intent to the running activity, as when a link is
                // opened while the app is up.
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(parts[1])));
                settle(500);
            } else if (parts[0].equals("listen")) {
                CountDownLatch replied = new CountDownLatch(1);
                // "listen <channel>" subscribes with no arguments; the sink prints each event, and
                // the reply to the subscription releases the latch.
                dart.listenFromDart(parts[1], null, events(parts[1]), reply("listen " + parts[1], replied));
                await(replied);
            } else if (parts[0].equals("tile")) {
                if (tile == null) tile = Robolectric.buildService(V2rayTileService.class).create().get();
                // "tile click" taps the tile; a bare "tile" only lets it refresh its state.
                if (parts.length > 1 && parts[1].equals("click")) tile.onClick(); else tile.onStartListening();
                System.out.println("  tile: " + (tile.getQsTile().getState() == Tile.STATE_ACTIVE ? "connected" : "not connected"));
                settle(1000);
            } else if (parts[0].equals("wait")) {
                settle(Long.parseLong(parts[1]));
            } else if (parts[0].equals("service")) {
                Intent start = new Intent(RuntimeEnvironment.getApplication(), RenroLixService.class);
                // "service -" starts RenroLixService with no action; the service itself only runs
                // inside runServices.
                if (!parts[1].equals("-")) start.setAction(parts[1]);
                RuntimeEnvironment.getApplication().startService(start);
                settle(500);
            } else if (parts[0].equals("kill")) {
                System.out.println("  (the system kills RenroLixService's process: no callbacks)");
                // Drops the controller without onDestroy, so the next started intent builds a
                // fresh service, as after a process restart.
                vpnService = null;
            } else if (parts[0].equals("taskremoved")) {
                // Calls onTaskRemoved only if the service is still running, then prints the action
                // of the next alarm, which is how a restart would be scheduled.
                if (vpnService != null) vpnService.get().onTaskRemoved(null);
                ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(
                        RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm();
                System.out.println("  (alarm: " + (alarm == null ? "none" : Shadows.shadowOf(alarm.operation).getSavedIntent().getAction()) + ")");
            } else if (parts[0].equals("notification")) {
                // The status notification is looked up by its id, 4242.
                Notification shown = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                        .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4242);
                System.out.println("  (notification: " + (shown == null ? "none" : shown.extras.getString(Notification.EXTRA_TEXT)) + ")");
                // A second word taps each action whose title matches it; the wait afterwards
                // happens only when the notification has actions and a title was given.
                if (shown != null && shown.actions != null && parts.length > 1) {
                    for (Notification.Action action : shown.actions) {
                        if (action.title.toString().equals(parts[1])) {
                            System.out.println("  (the person taps " + action.title + ")");
                            action.actionIntent.send();
                        }
                    }
                    settle(500);
                }
            } else {
                // Any other line is "<channel> <method> [json]", with the JSON turned into the
                // maps and lists a Dart call carries.
                Object arguments = parts.length > 2 ? toDart(new JSONTokener(parts[2]).nextValue()) : null;
                // Installed on every call, so calls the app sends back to Dart on that channel are
                // printed too.
                dart.setDartMethodCallHandler(parts[0], printer(parts[0]));
                CountDownLatch replied = new CountDownLatch(1);
                dart.invokeMethodFromDart(parts[0], parts[1], arguments, reply(parts[1], replied));
                await(replied);
            }
        }
        // A final second lets work started by the last line finish and print.
        settle(1000);
    }

    /** Runs the main looper until the reply came or the wait ran out, answering consent screens. */
    private void await(CountDownLatch replied) throws InterruptedException {
        // Polls in 20 ms slices: each slice runs one step, then waits up to 20 ms on the latch,
        // until the reply arrives or REPLY_WAIT ends.
        long end = System.currentTimeMillis() + REPLY_WAIT;
        while (replied.getCount() > 0 && System.currentTimeMillis() < end) {
            step();
            replied.await(20, TimeUnit.MILLISECONDS);
        }
        if (replied.getCount() > 0) System.out.println("  (no reply within " + REPLY_WAIT + " ms)");
        // Even after a reply, 300 ms more so that events and starts that follow it are printed
        // under the same line.
        settle(300);
    }

    // Runs steps for a span of wall-clock time, sleeping 20 ms between them so background threads
    // can run; settle(500) gives at most about 25 steps.
    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(20);
        }
    }

    private void step() {
        // Moves the main looper 20 ms of its own clock forward, running whatever is due in that
        // span.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        runServices();
        // A ConnectActivity start is turned into a real activity, which then joins asking so its
        // own consent request can be answered.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null && started.getComponent() != null
                && started.getComponent().getClassName().equals(ConnectActivity.class.getName())) {
            System.out.println("  (the system starts ConnectActivity)");
            asking.add(Robolectric.buildActivity(ConnectActivity.class, started).setup().get());
        }
        asking.removeIf(Activity::isFinishing);
        // Only the newest activity still running is checked for a request.
        ShadowActivity activity = Shadows.shadowOf(asking.get(asking.size() - 1));
        ShadowActivity.IntentForResult asked = activity.getNextStartedActivityForResult();
        // Requests naming a component are the app's own screens and get no answer; only implicit
        // ones, such as the consent screen, are handled.
        if (asked == null || asked.intent.getComponent() != null) return;
        // Activity.startActivity passes a request code of -1, so a negative code is a plain start
        // that expects no result: it is printed only.
        if (asked.requestCode < 0) {
            System.out.println("  (the system shows: " + asked.intent + ")");
            return;
        }
        if (consent.equals("none")) {
            System.out.println("  (the app asks the person: " + asked.intent + "; left unanswered)");
            return;
        }
        boolean allow = consent.equals("allow");
        System.out.println("  (the person " + (allow ? "allows" : "denies") + ": " + asked.intent + ")");
        if (allow) ShadowVpnService.setPrepareResult(null);
        activity.receiveResult(asked.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** Runs the services the app started, as the system would, printing each start. */
    private void runServices() {
        // Services that called stopSelf are destroyed first, so their onDestroy runs and the next
        // start builds a new instance.
        if (vpnService != null && Shadows.shadowOf(vpnService.get()).isStoppedBySelf()) {
            System.out.println("  (RenroLixService stopped itself)");
            vpnService.destroy();
            vpnService = null;
        }
        if (v2rayService != null && Shadows.shadowOf(v2rayService.get()).isStoppedBySelf()) {
            System.out.println("  (V2rayVPNService stopped itself)");
            v2rayService.destroy();
            v2rayService = null;
        }
        Intent started;
        // Drains every queued service start; each is passed with flags 0 and start id 1.
        while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(V2rayVPNService.class.getName())) {
                System.out.println("  (the system runs V2rayVPNService: " + started.getStringExtra("COMMAND") + ")");
                if (v2rayService == null) v2rayService = Robolectric.buildService(V2rayVPNService.class).create();
                v2rayService.withIntent(started).startCommand(0, 1);
            }
            // Starts of any other service are taken from the queue and dropped.
            if (!started.getComponent().getClassName().equals(RenroLixService.class.getName())) continue;
            System.out.println("  (the system runs RenroLixService: " + started.getAction() + ")");
            // A running instance is reused, so later intents reach the same service through
            // onStartCommand, as the system delivers them.
            if (vpnService == null) vpnService = Robolectric.buildService(RenroLixService.class).create();
            vpnService.withIntent(started).startCommand(0, 1);
        }
    }

    // Each outcome (success, error or notImplemented) is printed under its label and counts the
    // latch down, which ends the wait in await.
    private static MethodChannel.Result reply(String what, CountDownLatch replied) {
        return new MethodChannel.Result() {
            @Override public void success(Object result) {
                System.out.println("  < " + what + ": " + result);
                replied.countDown();
            }
            @Override public void error(String code, String message, Object details) {
                System.out.println("  < " + what + " error: " + code + " " + message + " " + details);
                replied.countDown();
            }
            @Override public void notImplemented() {
                System.out.println("  < " + what + ": notImplemented");
                replied.countDown();
            }
        };
    }

    // Events only print; unlike replies, nothing waits for them.
    private static EventChannel.EventSink events(String channel) {
        return new EventChannel.EventSink() {
            @Override public void success(Object event) { System.out.println("  event " + channel + ": " + event); }
            @Override public void error(String code, String message, Object details) {
                System.out.println("  event " + channel + " error: " + code + " " + message + " " + details);
            }
            @Override public void endOfStream() { System.out.println("  event " + channel + ": end of stream"); }
        };
    }

    /** The Dart side's handler of platform-to-Dart calls: prints them and answers null. */
    private static MethodChannel.MethodCallHandler printer(String channel) {
        // Every call from the app to Dart on the channel is answered with null.
        return (call, result) -> {
            System.out.println("  dart < " + channel + " " + call.method + " " + call.arguments);
            result.success(null);
        };
    }

    /** JSON as the Dart side's values arrive: maps, lists, strings, numbers, booleans, null. */
    private static Object toDart(Object json) throws Exception {
        // Nested objects are converted one key at a time, depth first: {"a":[1,null]} gives a map
        // whose "a" holds the list [1, null]. Key order is not kept.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toDart(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toDart(((JSONArray) json).get(i)));
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass on as org.json
        // parsed them.
        return json == JSONObject.NULL ? null : json;
    }
}
