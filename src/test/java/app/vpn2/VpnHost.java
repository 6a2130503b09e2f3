/*
 * A Robolectric base class that stands in for the device, the system and the user around the VPN
 * plug-in. Before each test it installs a key store provider and registers a fake "vpn_management"
 * binder whose establishVpn hands out temp-file tun descriptors. It then resets process-wide
 * state, launches MainActivity and subscribes to the status event channel. Tests drive the plug-in
 * with call, which sends a method-channel call as Dart would and keeps running step until a reply
 * arrives. Each step idles the main looper, passes started service intents to one plug-in service
 * controller and answers the consent screen from the consent field.
 */
package app.vpn2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.IVpnManager;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import app.relay.RelayProxyManager;
import app.secure.SecurePreferences;
import com.android.internal.net.VpnConfig;
import com.renrolix.mori_vpn_mobile.MainActivity;
import com.renrolix.mori_vpn_plugin.vpn.RenroLixService;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Plays the host for the plug-in's tests: the device's key store and tun devices, the system that
 * runs the started services and the person at the consent screen, and the Dart side of MainActivity's
 * engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnHost.NumericAddresses.class)
public abstract class VpnHost {
    /** Robolectric's libcore lacks InetAddress.parseNumericAddress, which the string forms use. */
    @Implements(VpnService.Builder.class)
    public static class NumericAddresses {
        /**
         * The real Builder, so the shadowed String forms can forward to the InetAddress overloads,
         * which are not shadowed here.
         */
        @RealObject private VpnService.Builder builder;

        @Implementation protected VpnService.Builder addAddress(String address, int prefix) throws Exception {
            return builder.addAddress(InetAddress.getByName(address), prefix);
        }

        @Implementation protected VpnService.Builder addRoute(String address, int prefix) throws Exception {
            return builder.addRoute(InetAddress.getByName(address), prefix);
        }

        /** Robolectric has no package service for the Builder's app checks: the app's package manager checks. */
        @Implementation protected VpnService.Builder addDisallowedApplication(String app) throws Exception {
            // getApplicationInfo throws NameNotFoundException for a package the test package
            // manager doesn't know, so an unknown app makes the call fail instead of passing
            // silently.
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(app, 0);
            System.out.println("  (the tun leaves out " + app + ")");
            // The real Builder is not told about the app; only the printed line records it.
            return builder;
        }

        @Implementation protected VpnService.Builder addAllowedApplication(String app) throws Exception {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(app, 0);
            System.out.println("  (the tun takes only " + app + ")");
            return builder;
        }
    }

    protected ActivityController<MainActivity> activity;
    protected ServiceController<RenroLixService> service;
    protected Application application;
    /**
     * Every value the status sink receives, plus the bare code of each error event, in arrival
     * order, so the last element is the latest status.
     */
    protected final List<Object> events = new CopyOnWriteArrayList<>();
    /** The tun devices opened: session and addresses. */
    protected final List<String> tuns = new CopyOnWriteArrayList<>();
    /**
     * The temp file behind each tun descriptor, in the same order as tuns.
     */
    protected final List<File> tunFiles = new CopyOnWriteArrayList<>();
    /** The person's answer at the consent screen: null leaves it unanswered. */
    protected Boolean consent;

    @Before
    public void startApp() throws Exception {
        keystore.AndroidKeyStoreProvider.install();
        // The proxy answers every IVpnManager method with null except establishVpn, which records
        // "session addresses" in tuns and opens a fresh temp file read-write as the tun, so each
        // established tunnel gets its own file.
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class, (IVpnManager) Proxy.newProxyInstance(
                IVpnManager.class.getClassLoader(), new Class<?>[] {IVpnManager.class}, (proxy, method, arguments) -> {
                    if (!method.getName().equals("establishVpn")) return null;
                    VpnConfig config = (VpnConfig) arguments[0];
                    tuns.add(config.session + " " + config.addresses);
                    tunFiles.add(File.createTempFile("tun", null));
                    return ParcelFileDescriptor.open(tunFiles.get(tunFiles.size() - 1), ParcelFileDescriptor.MODE_READ_WRITE);
                }));
        // What a new process would hold: a fresh registry context, status and secure preferences.
        pluginregistry.PluginRegistry.INSTANCE.setAppContext(null);
        VpnStatusStreamHandler.setCurrentStatus("disconnected");
        // Clearing the static cachedPrefs by reflection makes the next getPrefs build the
        // preferences again instead of reusing the previous test's instance.
        Field cached = SecurePreferences.class.getDeclaredField("cachedPrefs");
        cached.setAccessible(true);
        cached.set(null, null);
        // setup() takes the activity through create, start and resume, so its Flutter engine
        // exists before listen calls dart().
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        application = RuntimeEnvironment.getApplication();
        listen();
    }

    /** Listens to the status events from the Dart side. */
    protected void listen() {
        // Subscribes as Dart would, with a null listen argument; the acknowledgement goes to a
        // throwaway one-slot array.
        dart().listenFromDart("com.renrolix/vpn_events", null, new EventChannel.EventSink() {
            @Override public void success(Object event) { events.add(event); }
            // An error event adds only its code, so events can mix maps and strings; statusEvent
            // compares string forms for that reason.
            @Override public void error(String code, String message, Object details) { events.add(code); }
            @Override public void endOfStream() { }
        }, reply(new Object[1]));
    }

    @After
    public void stopServices() {
        if (service != null) {
            // Read before destroy, since the wait below is only needed when a tunnel was up.
            boolean tunnel = service.get().running.get() && service.get().libboxClient != null;
            service.destroy();
            // the tunnel's cleanup reaches the main thread after its libbox stop, before the next test
            if (tunnel) until(() -> service.get().tunInterface == null);
        }
        // The instance is null-checked; cleanup keeps a proxy started in one test from outliving
        // it.
        RelayProxyManager relay = RelayProxyManager.Companion.getINSTANCE();
        if (relay != null) relay.cleanup();
    }

    protected DartExecutor dart() {
        return activity.get().getFlutterEngine().getDartExecutor();
    }

    /** Calls a method from the Dart side; the reply, "error CODE" or "notImplemented". */
    protected Object call(String method, Object arguments) {
        // A one-slot array carries the reply out of the callback; null in the slot means "no reply
        // yet".
        Object[] replied = new Object[1];
        dart().invokeMethodFromDart("com.renrolix/vpn_methods", method, arguments, reply(replied));
        until(() -> replied[0] != null);
        // A null result was stored as the NULL sentinel to tell it apart from "no reply", and is
        // turned back into null here.
        return replied[0] == NULL ? null : replied[0];
    }

    /**
     * Sentinel for a successful null reply; compared by identity only.
     */
    private static final Object NULL = new Object();

    private static MethodChannel.Result reply(Object[] replied) {
        return new MethodChannel.Result() {
            @Override public void success(Object result) { replied[0] = result == null ? NULL : result; }
            // For example, code BAD_ARGS with message "Missing relayPort" becomes "error BAD_ARGS
            // Missing relayPort".
            @Override public void error(String code, String message, Object details) { replied[0] = "error " + code + " " + message; }
            @Override public void notImplemented() { replied[0] = "notImplemented"; }
        };
    }

    /** Runs the app until the condition holds (at most 15 s). */
    protected void until(BooleanSupplier condition) {
        // The deadline is wall-clock time; when the condition still fails after 15 000 ms the test
        // fails with "timed out".
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            step();
        }
    }

    /**
     * Runs steps for a fixed wall-clock span with no condition, for checks that something did not
     * happen.
     */
    protected void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) step();
    }

    protected boolean statusEvent(String status) {
        // Matches an event whose string form is exactly, for example, "{type=status,
        // status=connected}"; a map with extra keys does not match.
        return events.stream().anyMatch(e -> e.toString().equals("{type=status, status=" + status + "}"));
    }

    /** The system's and the person's part: runs the looper and the started services, answers consent. */
    protected void step() {
        // Advances the paused main looper by 20 ms, running every task due in that span.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // A service that called stopSelf is destroyed and forgotten, so the next start intent
        // builds a fresh one.
        if (service != null && Shadows.shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        Intent started;
        // Drains all started-service intents: intents for other classes are dropped, the first one
        // for the plug-in service creates it, and later ones reuse it, each delivered with startId
        // 1.
        while ((started = Shadows.shadowOf(application).getNextStartedService()) != null) {
            if (!started.getComponent().getClassName().equals(RenroLixService.class.getName())) continue;
            if (service == null) service = Robolectric.buildService(RenroLixService.class).create();
            service.withIntent(started).startCommand(0, 1);
        }
        ShadowActivity shadow = Shadows.shadowOf(activity.get());
        ShadowActivity.IntentForResult asked = shadow.peekNextStartedActivityForResult();
        // Only a request with code 1001 is answered, and only once consent is set; peeking first
        // leaves an unanswered request queued for a later step.
        if (asked != null && consent != null && asked.requestCode == 1001) {
            shadow.getNextStartedActivityForResult();
            // On a grant the prepare result is cleared so VpnService.prepare then returns null, as
            // after real consent; a refusal leaves it as it was.
            if (consent) ShadowVpnService.setPrepareResult(null);
            shadow.receiveResult(asked.intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        try {
            // A short real sleep gives other threads time to run between steps.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected android.content.SharedPreferences prefs(String name) {
        return application.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
