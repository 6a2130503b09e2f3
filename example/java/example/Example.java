// The start: creates MainActivity under Robolectric as the launcher does, then plays the Dart side
// over the engine stand-in's messenger, reading the calls from a file and printing every reply,
// error, event and platform-to-Dart call. Run it through the README's command.
package example;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.renrolix.mori_vpn_mobile.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.nio.file.Files;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class Example {
    /** Longest wait for one call's reply, in ms. */
    private static final long REPLY_WAIT = 20_000;

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Example.class);
        result.getFailures().forEach(f -> System.out.println("example failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> controller;
    private final String consent = System.getProperty("consent", "none");

    @Test
    public void run() throws Exception {
        if (!consent.equals("none")) {
            // The person has not yet consented to VPN use: VpnService.prepare asks for the consent screen.
            ShadowVpnService.setPrepareResult(new Intent("com.android.vpndialogs.ConfirmDialog"));
        }
        Intent launch = new Intent(Intent.ACTION_MAIN);
        String deeplink = System.getProperty("deeplink", "");
        if (!deeplink.isEmpty()) launch.setData(Uri.parse(deeplink));
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        dart.setDartMethodCallHandler("com.renrolix.deeplink", printer("com.renrolix.deeplink"));

        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")));
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("intent")) {
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(parts[1])));
                settle(500);
            } else if (parts[0].equals("listen")) {
                CountDownLatch replied = new CountDownLatch(1);
                dart.listenFromDart(parts[1], null, events(parts[1]), reply("listen " + parts[1], replied));
                await(replied);
            } else if (parts[0].equals("wait")) {
                settle(Long.parseLong(parts[1]));
            } else {
                Object arguments = parts.length > 2 ? toDart(new JSONTokener(parts[2]).nextValue()) : null;
                dart.setDartMethodCallHandler(parts[0], printer(parts[0]));
                CountDownLatch replied = new CountDownLatch(1);
                dart.invokeMethodFromDart(parts[0], parts[1], arguments, reply(parts[1], replied));
                await(replied);
            }
        }
        settle(1000);
    }

    /** Runs the main looper until the reply came or the wait ran out, answering consent screens. */
    private void await(CountDownLatch replied) throws InterruptedException {
        long end = System.currentTimeMillis() + REPLY_WAIT;
        while (replied.getCount() > 0 && System.currentTimeMillis() < end) {
            step();
            replied.await(20, TimeUnit.MILLISECONDS);
        }
        if (replied.getCount() > 0) System.out.println("  (no reply within " + REPLY_WAIT + " ms)");
        settle(300);
    }

    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(20);
        }
    }

    private void step() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity activity = Shadows.shadowOf(controller.get());
        ShadowActivity.IntentForResult asked = activity.getNextStartedActivityForResult();
        if (asked == null) return;
        if (consent.equals("none")) {
            System.out.println("  (the app asks the person: " + asked.intent + "; left unanswered)");
            return;
        }
        boolean allow = consent.equals("allow");
        System.out.println("  (the person " + (allow ? "allows" : "denies") + ": " + asked.intent + ")");
        if (allow) ShadowVpnService.setPrepareResult(null);
        activity.receiveResult(asked.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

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
        return (call, result) -> {
            System.out.println("  dart < " + channel + " " + call.method + " " + call.arguments);
            result.success(null);
        };
    }

    /** JSON as the Dart side's values arrive: maps, lists, strings, numbers, booleans, null. */
    private static Object toDart(Object json) throws Exception {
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
        return json == JSONObject.NULL ? null : json;
    }
}
