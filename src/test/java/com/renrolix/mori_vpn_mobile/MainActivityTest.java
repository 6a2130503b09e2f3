/*
 * Robolectric tests start MainActivity with a launch intent and register a Dart-side handler on
 * `com.renrolix.deeplink` that records each call as "method arguments". They check that data URIs
 * from the launch intent and from later intents reach Dart, and that three other channels answer
 * notImplemented.
 */
package com.renrolix.mori_vpn_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final List<Object> deeplinks = new ArrayList<>();

    /** Each test has a new Application: the plug-in registry's context of the last one goes. */
    @Before
    public void forgetLastApplication() {
        pluginregistry.PluginRegistry.INSTANCE.setAppContext(null);
    }

    private ActivityController<MainActivity> start(Intent launch) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The handler is set after `setup()` has already sent the launch deeplink. The call still
        // arrives because DartExecutor buffers messages for a channel with no Dart handler and
        // replays them when one is set.
        controller.get().getFlutterEngine().getDartExecutor().setDartMethodCallHandler("com.renrolix.deeplink",
                (call, result) -> {
                    deeplinks.add(call.method + " " + call.arguments);
                    // Answering success completes the platform's invokeMethod call.
                    result.success(null);
                });
        return controller;
    }

    @Test
    public void launchDeeplinkReachesDartAndChannelsAnswer() {
        ActivityController<MainActivity> controller =
                start(new Intent(Intent.ACTION_VIEW, Uri.parse("morivpn://open?a=1")));
        assertEquals(List.of("handleDeeplink morivpn://open?a=1"), deeplinks);

        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        List<String> replies = new ArrayList<>();
        // An unknown method on each of the three channels is expected to answer notImplemented,
        // which the Result records by name.
        for (String channel : List.of("com.renrolix.wallet", "com.renrolix.signing", "com.renrolix.device")) {
            dart.invokeMethodFromDart(channel, "anything", null, new MethodChannel.Result() {
                @Override public void success(Object result) { replies.add("success"); }
                @Override public void error(String code, String message, Object details) { replies.add(code); }
                @Override public void notImplemented() { replies.add("notImplemented"); }
            });
        }
        assertEquals(List.of("notImplemented", "notImplemented", "notImplemented"), replies);

        // `newIntent` delivers a second deeplink, recorded after the launch one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("morivpn://second")));
        assertEquals("handleDeeplink morivpn://second", deeplinks.get(1));
    }

    @Test
    public void launchWithoutDataSendsNothing() {
        // An ACTION_MAIN intent carries no data, so neither the launch nor the new intent sends a
        // deeplink.
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertTrue(deeplinks.isEmpty());
    }
}
