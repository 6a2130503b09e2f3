/*
 * Obtains VPN consent and then restarts the connection from the last saved start record. onCreate
 * calls VpnService.prepare, and if the system returns a consent intent it shows it with request
 * code 9127 and waits for onActivityResult. Both paths reach startFromSaved. That method reads
 * JSON from the "v2mm_last" preferences, restores the mode in ConfigUrlHolder and passes every
 * saved option to ReplayFrameCodec.start. The activity has no UI of its own and finishes on every
 * path.
 */
package com.jalnozo.v2ray.v2ray.services;

import core.ReplayFrameCodec;

import app.config.ConfigUrlHolder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ConnectActivity: Handles the VPN service preparation, then starts the connection
 * from the last saved configuration.
 */
public class ConnectActivity extends Activity {

    private static final String PREFS_TAG = "ConnectActivity";
    private static final String LAST_KEY_UNDERSCORE = "last_start";

    /**
     * Returns an empty list for a null array. Any entry whose getString throws is skipped and the
     * loop continues, so ["a","b"] gives [a, b].
     */
    public static java.util.ArrayList<String> parseStringArray(JSONArray arr) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            try {
                String s = arr.getString(i);
                if (s != null) out.add(s);
            } catch (Exception ignore) {}
        }
        return out;
    }

    /**
     * A missing or blank record or config finishes without starting anything. A malformed record
     * makes the JSONObject constructor throw, and the outer catch logs it. The finally block
     * closes the activity after success, after an early return and after an error.
     */
    public final void startFromSaved() {
        try {
            Context ctx = getApplicationContext();

            // Pass the app icon and label to the service helper
            try {
                ReplayFrameCodec.setAppInfo(getApplicationInfo().icon, ctx, getApplicationInfo().loadLabel(getPackageManager()).toString());
            } catch (Throwable ignored) {}

            // Default the disconnect label when it is unset
            try {
                String lbl = ConfigUrlHolder.disconnectLabel;
                // A null or whitespace-only label becomes "Disconnect", and any other value is
                // written back unchanged.
                if (lbl == null || lbl.trim().isEmpty()) lbl = "Disconnect";
                ConfigUrlHolder.disconnectLabel = lbl;
            } catch (Throwable ignored) {}

            SharedPreferences sp = ctx.getSharedPreferences("v2mm_last", Context.MODE_PRIVATE);
            String lastJson = sp.getString(LAST_KEY_UNDERSCORE, null);
            if (lastJson == null || lastJson.trim().isEmpty()) {
                finish();
                return;
            }

            JSONObject o = new JSONObject(lastJson);
            final String remark = o.optString("remark", "v2mm");
            // The null fallback makes a missing "config" key take the same early exit as a blank
            // one.
            final String config = o.optString("config", null);
            final boolean proxyOnly = o.optBoolean("proxy_only", false);
            if (config == null || config.trim().isEmpty()) {
                finish();
                return;
            }

            // Restore selected mode
            if (proxyOnly) {
                ConfigUrlHolder.mode = ConfigUrlHolder.ConfigFlags.PROXY_ONLY;
            } else {
                ConfigUrlHolder.mode = ConfigUrlHolder.ConfigFlags.VPN_TUN;
            }

            // Restore lists and flags saved with the config
            final java.util.ArrayList<String> blocked = parseStringArray(o.optJSONArray("blocked_apps"));
            final java.util.ArrayList<String> allowed = parseStringArray(o.optJSONArray("allowed_apps"));
            final java.util.ArrayList<String> bypass  = parseStringArray(o.optJSONArray("bypass_subnets"));
            final java.util.ArrayList<String> routes = parseStringArray(o.optJSONArray("routes"));
            final java.util.ArrayList<String> excludeRoutes = parseStringArray(o.optJSONArray("exclude_routes"));
            final java.util.ArrayList<String> dnsServers = parseStringArray(o.optJSONArray("dns_servers"));
            final boolean enableWatchdog = o.optBoolean("enable_watchdog", false);
            
            // DNS parameters
            final boolean preferDoh = o.optBoolean("prefer_doh", false);
            final String dohUrl = o.optString("doh_url", null);
            final java.util.ArrayList<String> dohBootstrap = parseStringArray(o.optJSONArray("doh_bootstrap"));
            final boolean enableFakeDns = o.optBoolean("enable_fakedns", false);
            final String fakeIpPool = o.optString("fakeip_pool", null);
            
            // IPv6 configuration parameters
            final String fakeIpPoolV6 = o.optString("fakeip_pool_v6", null);
            // IPv6 defaults to true, unlike the other boolean flags, so a record without this key
            // turns IPv6 on.
            final boolean enableIpv6 = o.optBoolean("enable_ipv6", true);

            // The flag is set before the start call, so it stays set even if start throws.
            try { ConfigUrlHolder.startRequested = true; } catch (Throwable ignored) {}
            ReplayFrameCodec.start(ctx, remark, config, null, blocked, allowed, bypass, routes, excludeRoutes, dnsServers, enableWatchdog,
                    preferDoh, dohUrl, dohBootstrap, enableFakeDns, fakeIpPool, fakeIpPoolV6, enableIpv6);
        } catch (Throwable t) {
            Log.e(PREFS_TAG, "startFromSaved failed", t);
        } finally {
            finish();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored, and 9127 must match the code used in
        // onCreate. A denied or cancelled consent finishes without reading the saved record.
        if (requestCode == 9127) {
            if (resultCode == Activity.RESULT_OK) {
                // Permission granted: proceed with saved config
                startFromSaved();
            } else {
                finish();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A null result means consent is already in place, so the code falls through to
            // startFromSaved. If prepare throws, the error is swallowed and the start is still
            // attempted.
            Intent prepare = VpnService.prepare(this);
            if (prepare != null) {
                // Show system consent dialog; result handled in onActivityResult
                startActivityForResult(prepare, 9127);
                return; // wait for result
            }
        } catch (Throwable ignored) {}
        // Already prepared by the user before
        startFromSaved();
    }
}
