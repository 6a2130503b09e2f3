/*
 * Serves four roles with one receiver/value pair: a task that runs a DAO query, a channel reply
 * that turns responses into billing errors, a sender that forwards an alternative-billing choice
 * to Dart, and the method-channel handler for V2Ray control. onMethodCall copies call arguments
 * into static ConfigUrlHolder fields, saves the last start request in shared preferences, and
 * hands start and stop to ReplayFrameCodec. Delay measurements are submitted to the plugin's
 * executor, and a VPN permission request can park the result on the plugin. The query methods
 * report state, mode, diagnostics, ports, version and launcher apps, and most of them fall back to
 * a neutral value when something throws.
 */
package app.v2ray.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import billing.BillingApi;
import billing.BillingCallbacks;
import billing.BillingConverters;
import billing.BillingMessages;
import billing.ResultCallback;
import events.PurchaseEvent;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import app.config.ConfigUrlHolder;
import app.config.V2rayConfig;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import core.ReplayFrameCodec;
import store.AppConfigStore;
import sync.SyncOptions;
import task.Tasks.Task;
import app.v2ray.plugin.DispatchRunnable;
import app.v2ray.plugin.DispatchRunnableTwo;
import app.v2ray.plugin.V2rayPlugin;

import libv2ray.Libv2ray;

/**
 * Handles the V2Ray method-channel calls and also serves as several small callbacks;
 * what the two fields hold depends on which interface method is used.
 */
public final class FlutterV2rayHandler
        implements Task, MethodChannel.MethodCallHandler,
        BasicMessageChannel.Reply {
    /**
     * Role depends on the method called: SyncStore for execute, the billing result for reply,
     * BillingApi for sendAlternativeBillingSelection, V2rayPlugin for onMethodCall.
     */
    public final Object receiver;

    /**
     * Paired with receiver. Per method it is SyncOptions, a channel name, the CallbackApi or the
     * plugin binding. A mismatched pair fails with
     * ClassCastException only when the method runs.
     */
    public final Object value;

    public FlutterV2rayHandler(Object receiver, Object value) {
        this.receiver = receiver;
        this.value = value;
    }

    @Override
    public Object execute() {
        // The task's value is whatever the DAO query returns for the options held in value.
        return ((SyncStore) receiver).dao.query((SyncOptions) value);
    }

    @Override
    public void reply(Object reply) {
        BillingCallbacks.Result result = (BillingCallbacks.Result) receiver;
        // A list reply with more than one element is read as code, message and details for an
        // error. A list of one or zero elements reports nothing.
        if (reply instanceof List) {
            List<Object> list = (List<Object>) reply;
            if (list.size() > 1) {
                result.error(
                        new BillingMessages.FlutterError(
                                (String) list.get(0),
                                (String) list.get(1),
                                list.get(2)));
            }
            return;
        }
        // Any non-list reply, including null, is reported as an error built from the channel name
        // held in value.
        result.error(BillingMessages.errorOf((String) value));
    }

    public void sendAlternativeBillingSelection(PurchaseEvent event) {
        BillingApi api = (BillingApi) receiver;
        // getClass throws NullPointerException for a null api before any work is done.
        api.getClass();
        JSONObject json = event.json;
        String externalTransactionToken = json.optString("externalTransactionToken");
        String originalId = json.optString("originalExternalTransactionId");
        // A missing or empty original transaction id is passed on as null rather than as an empty
        // string.
        if (originalId.isEmpty()) {
            originalId = null;
        }
        ArrayList products = event.products;
        List purchasesList;
        // With no products the request carries an immutable empty list. Otherwise each product
        // becomes a request with id, offer token and converted type, kept in the same order.
        if (products.isEmpty()) {
            purchasesList = Collections.EMPTY_LIST;
        } else {
            ArrayList converted = new ArrayList<>();
            for (PurchaseEvent.ProductEvent purchase : (ArrayList<PurchaseEvent.ProductEvent>) products) {
                String id = purchase.id;
                BillingMessages.ProductType type = BillingConverters.toProductType(purchase.type);
                BillingMessages.ProductRequest request = new BillingMessages.ProductRequest();
                // A product without an id aborts the whole call with IllegalStateException, so
                // nothing is sent for this event.
                if (id == null) {
                    throw new IllegalStateException("Nonnull field \"id\" is null.");
                }
                request.id = id;
                request.offerToken = purchase.offerToken;
                request.type = type;
                converted.add(request);
            }
            purchasesList = converted;
        }

        BillingMessages.PurchaseRequest requestMessage = new BillingMessages.PurchaseRequest();
        requestMessage.originalExternalTransactionId = originalId;
        if (externalTransactionToken == null) {
            throw new IllegalStateException("Nonnull field \"externalTransactionToken\" is null.");
        }
        requestMessage.externalTransactionToken = externalTransactionToken;
        if (purchasesList == null) {
            throw new IllegalStateException("Nonnull field \"products\" is null.");
        }
        requestMessage.products = purchasesList;
        // A fresh ResultCallback receives any error reply from Dart, through an ItemSyncCallback
        // tagged with the same channel name.
        ResultCallback callback = new ResultCallback();
        BillingMessages.CallbackApi callbackApi = (BillingMessages.CallbackApi) value;
        callbackApi.getClass();
        BillingMessages.BillingMessageCodec codec = BillingMessages.BillingMessageCodec.INSTANCE;
        BinaryMessenger messenger = callbackApi.binaryMessenger;
        // A new channel is built on each call, using the callback API's messenger and the shared
        // billing codec.
        BasicMessageChannel channel =
                new BasicMessageChannel<>(
                        messenger,
                        "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling",
                        codec,
                        null);

        // The request is sent as the single element of a mutable ArrayList copy.
        List<Object> args = Collections.singletonList(requestMessage);
        channel.send(
                new ArrayList<>(args),
                new ItemSyncCallback(callback,
                        "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Both casts assume the handler was built with the plugin and its binding. getClass
        // rejects a null plugin with NullPointerException.
        V2rayPlugin plugin = ((V2rayPlugin) receiver);
        plugin.getClass();
        Log.i("FlutterV2rayPlugin", "Method called: " + call.method);
        FlutterPlugin.FlutterPluginBinding binding = (FlutterPlugin.FlutterPluginBinding) value;
        // Method names that match no case fall to default, which leaves result unanswered.
        switch (call.method) {
            case "initializeV2Ray": {
                Log.i("FlutterV2rayPlugin", "initializeV2Ray invoked");
                String iconName = (String) call.argument("notificationIconResourceName");
                String iconType = (String) call.argument("notificationIconResourceType");
                Context ctx = binding.applicationContext;
                // getIdentifier looks up the icon by name and type in the app's own package and
                // returns 0 when no such resource exists. That id is passed on unchanged.
                int iconId = ctx.getResources().getIdentifier(iconName, iconType, binding.applicationContext.getPackageName());

                ReplayFrameCodec.setAppInfo(iconId, ctx, "Flutter V2ray");

                result.success(null);
                break;
            }
            case "startV2Ray": {
                Log.i("FlutterV2rayPlugin", "startV2Ray invoked. remark=" + call.argument("remark"));
                // Settings go into static ConfigUrlHolder fields and stay until a later call
                // overwrites them. The disconnect label is assigned even when the argument is
                // absent.
                ConfigUrlHolder.disconnectLabel = (String) call.argument("notificationDisconnectButtonName");

                try {
                    // Each optional setting has its own try, so a wrongly typed argument is
                    // skipped without blocking the others. A null argument keeps the previous
                    // value.
                    Boolean showSpeed = (Boolean) call.argument("show_speed_in_notification");
                    if (showSpeed != null) {
                        ConfigUrlHolder.showSpeedInNotification = showSpeed;
                    }
                } catch (Exception ignored) {
                }

                try {
                    Boolean allowInsecure = (Boolean) call.argument("allow_insecure");
                    if (allowInsecure != null) {
                        ConfigUrlHolder.allowInsecure = allowInsecure;
                    }
                } catch (Exception ignored) {
                }

                try {
                    // Flutter may deliver integers as Integer or Long, so both timings are read as
                    // Number and widened with longValue.
                    Number thr = (Number) call.argument("failover_threshold_ms");
                    if (thr != null) {
                        ConfigUrlHolder.failoverThresholdMs = thr.longValue();
                    }
                } catch (Exception ignored) {
                }

                try {
                    Number hc = (Number) call.argument("health_check_interval_ms");
                    if (hc != null) {
                        ConfigUrlHolder.healthCheckIntervalMs = hc.longValue();
                    }
                } catch (Exception ignored) {
                }

                // Only an explicit true selects proxy-only mode, and only while disconnected. A
                // false or absent flag just logs VPN_TUN and leaves any earlier mode in place.
                if (Boolean.TRUE.equals(call.argument("proxy_only"))) {
                    // The mode only changes while disconnected.
                    if (ConfigUrlHolder.state == ConfigUrlHolder.ConnectionState.V2RAY_DISCONNECTED) {
                        ConfigUrlHolder.mode = ConfigUrlHolder.ConfigFlags.PROXY_ONLY;
                    }
                    Log.i("FlutterV2rayPlugin", "Connection mode: PROXY_ONLY");
                } else {
                    Log.i("FlutterV2rayPlugin", "Connection mode: VPN_TUN");
                }

                // Persist the last start parameters.
                try {
                    // Saves every start argument as one JSON string, storing absent boolean flags
                    // as false and absent lists as empty arrays. apply writes it asynchronously,
                    // and any failure while building or saving is swallowed so the start still
                    // runs.
                    SharedPreferences prefs = binding.applicationContext.getSharedPreferences("v2mm_last", Context.MODE_PRIVATE);
                    JSONObject j = new JSONObject();
                    j.put("remark", call.argument("remark"));
                    j.put("config", call.argument("config"));
                    j.put("proxy_only", Boolean.TRUE.equals(call.argument("proxy_only")));
                    j.put("enable_watchdog", Boolean.TRUE.equals(call.argument("enable_watchdog")));
                    j.put("prefer_doh", Boolean.TRUE.equals(call.argument("prefer_doh")));
                    j.put("doh_url", call.argument("doh_url"));
                    j.put("enable_fakedns", Boolean.TRUE.equals(call.argument("enable_fakedns")));
                    j.put("fakeip_pool", call.argument("fakeip_pool"));
                    j.put("fakeip_pool_v6", call.argument("fakeip_pool_v6"));
                    j.put("enable_ipv6", Boolean.TRUE.equals(call.argument("enable_ipv6")));

                    List dohBootstrap = (List) call.argument("doh_bootstrap");
                    List blocked = (List) call.argument("blocked_apps");
                    List allowed = (List) call.argument("allowed_apps");
                    List bypass = (List) call.argument("bypass_subnets");
                    List routes = (List) call.argument("routes");
                    List exclude = (List) call.argument("exclude_routes");
                    List dns = (List) call.argument("dns_servers");

                    j.put("doh_bootstrap", (dohBootstrap == null) ? new JSONArray() : new JSONArray(dohBootstrap));
                    j.put("blocked_apps", (blocked == null) ? new JSONArray() : new JSONArray(blocked));
                    j.put("allowed_apps", (allowed == null) ? new JSONArray() : new JSONArray(allowed));
                    j.put("bypass_subnets", (bypass == null) ? new JSONArray() : new JSONArray(bypass));
                    j.put("routes", (routes == null) ? new JSONArray() : new JSONArray(routes));
                    j.put("exclude_routes", (exclude == null) ? new JSONArray() : new JSONArray(exclude));
                    j.put("dns_servers", (dns == null) ? new JSONArray() : new JSONArray(dns));

                    prefs.edit().putString("last_start", j.toString()).apply();
                } catch (Throwable ignored) {
                }

                // The order of arguments here must match ReplayFrameCodec.start exactly. Absent
                // list arguments arrive as null, unlike the empty arrays saved above.
                ReplayFrameCodec.start(
                        binding.applicationContext,
                        (String) call.argument("remark"),

                        (String) call.argument("config"),
                        (ArrayList) call.argument("failover_configs"),
                        (ArrayList) call.argument("blocked_apps"),
                        (ArrayList) call.argument("allowed_apps"),
                        (ArrayList) call.argument("bypass_subnets"),
                        (ArrayList) call.argument("routes"),
                        (ArrayList) call.argument("exclude_routes"),
                        (ArrayList) call.argument("dns_servers"),
                        Boolean.TRUE.equals(call.argument("enable_watchdog")),
                        Boolean.TRUE.equals(call.argument("prefer_doh")),
                        (String) call.argument("doh_url"),
                        (ArrayList) call.argument("doh_bootstrap"),
                        Boolean.TRUE.equals(call.argument("enable_fakedns")),
                        (String) call.argument("fakeip_pool"),
                        (String) call.argument("fakeip_pool_v6"),
                        Boolean.TRUE.equals(call.argument("enable_ipv6"))
                );

                result.success(null);
                break;
            }
            case "stopV2Ray": {
                Log.i("FlutterV2rayPlugin", "stopV2Ray invoked");
                ReplayFrameCodec.stop(binding.applicationContext);
                result.success(null);
                break;
            }

            case "getServerDelay": {
                // The measurement runs on the plugin executor with the result handed to the
                // runnable. This branch does not answer result itself.
                plugin.executor.submit(new DispatchRunnable(call, 0, result));
                break;
            }

            case "getConnectedServerDelay": {
                // Same as above, but the runnable also receives the binding.
                plugin.executor.submit(new DispatchRunnableTwo(call, result, binding, 0));
                break;
            }

            case "checkPermission": {
                try {
                    Boolean ok = true;
                    // VpnService.prepare returns null once the app holds VPN consent, so a
                    // non-null intent means permission is missing. Any exception reports false.
                    if (VpnService.prepare(plugin.activityBinding) != null) {
                        ok = false;
                    }
                    result.success(ok);
                } catch (Exception e) {
                    result.success(false);
                }
                break;
            }
            case "requestPermission": {
                // On API 33 and later the notification permission is requested with code 1 if
                // missing. The outcome of that request does not change the reply here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    String notifPerm = "android.permission.POST_NOTIFICATIONS";
                    if (ContextCompat.checkSelfPermission(plugin.activityBinding,
                            notifPerm) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(plugin.activityBinding,
                                new String[]{notifPerm},
                                1);
                    }
                }

                // When consent is needed, the result is parked in plugin.pendingResult and the
                // consent screen is started with request code 24. This branch leaves the result
                // unanswered; otherwise it replies true at once.
                Intent vpnIntent = VpnService.prepare(plugin.activityBinding);
                if (vpnIntent != null) {
                    plugin.pendingResult = result;
                    plugin.activityBinding.startActivityForResult(vpnIntent, 24);
                } else {
                    result.success(true);
                }
                break;
            }
            case "getState": {
                try {
                    // Replies with the name of the static connection state, or UNKNOWN if reading
                    // it throws, for example on a null state.
                    String state = ConfigUrlHolder.state.toString();
                    result.success(state);
                } catch (Exception e) {
                    result.success("UNKNOWN");
                }
                break;
            }
            case "getDiagnostics": {
                try {
                    Map<String, Object> diag = new HashMap<>();
                    // Any exception before success turns the whole reply into an empty map instead
                    // of a partial one.
                    diag.put("coreRunning", AppConfigStore.getInstance().isCoreRunning());
                    diag.put("state", ConfigUrlHolder.state.toString());
                    diag.put("mode", ConfigUrlHolder.mode.toString());
                    diag.put("version", Libv2ray.checkVersionX());
                    diag.put("failoverThresholdMs", ConfigUrlHolder.failoverThresholdMs);
                    diag.put("healthCheckIntervalMs", ConfigUrlHolder.healthCheckIntervalMs);
                    try {
                        // The count is 0 when no failover list is set, and the key is left out if
                        // reading the size throws.
                        int count = 0;
                        if (ConfigUrlHolder.failoverConfigs != null) {
                            count = ConfigUrlHolder.failoverConfigs.size();
                        }
                        diag.put("failoverCount", count);
                    } catch (Exception ignored) {
                    }

                    // Per-connection keys appear only while an active config exists. Key names
                    // differ from config fields: ipv6 and the IPv6 tunnel address both come from
                    // autoRun, with the address null when autoRun is false, and watchdog comes
                    // from enableUdp. The IPv4 tunnel address is a fixed string.
                    V2rayConfig cfg = ConfigUrlHolder.activeConfig;
                    if (cfg != null) {
                        diag.put("remark", cfg.remark);
                        diag.put("tunIPv4Addr", "26.26.26.1/30");
                        diag.put("tunIPv6Addr", cfg.autoRun ? "fd00:1:fd00::1/126" : null);
                        diag.put("ipv6", cfg.autoRun);
                        diag.put("allowedApps", cfg.proxyDomains);
                        diag.put("blockedApps", cfg.directDomains);
                        diag.put("routes", cfg.proxyIps);
                        diag.put("bypassSubnets", cfg.directIps);
                        diag.put("excludeRoutes", cfg.blockedDomains);
                        diag.put("dnsServers", cfg.dnsServers);
                        diag.put("preferDoH", cfg.dnsEnabled);
                        diag.put("dohUrl", cfg.remoteDns);
                        diag.put("dohBootstrap", cfg.fallbackDnsServers);
                        diag.put("enableFakeDNS", cfg.fakeIpEnabled);
                        diag.put("fakeIpPool", cfg.fakeIpPool);
                        diag.put("fakeIpPoolV6", cfg.fakeIpPoolV6);
                        diag.put("watchdog", cfg.enableUdp);
                        diag.put("localSocksPort", cfg.socksPort);
                        diag.put("localHttpPort", cfg.httpPort);
                        diag.put("connectedServerAddress", cfg.address);
                        diag.put("connectedServerPort", cfg.port);
                    }

                    result.success(diag);
                } catch (Exception e) {
                    Map<String, Object> diag = new HashMap<>();
                    result.success(diag);
                }
                break;
            }
            case "getLocalProxyPorts": {
                try {
                    // Both port keys are present, holding null when no config is active. Only an
                    // exception produces an empty map.
                    Map<String, Object> ports = new HashMap<>();
                    V2rayConfig cfg = ConfigUrlHolder.activeConfig;
                    if (cfg != null) {
                        ports.put("localSocksPort", cfg.socksPort);
                        ports.put("localHttpPort", cfg.httpPort);
                    } else {
                        ports.put("localSocksPort", null);
                        ports.put("localHttpPort", null);
                    }
                    result.success(ports);
                } catch (Exception e) {
                    Map<String, Object> ports = new HashMap<>();
                    result.success(ports);
                }
                break;
            }
            case "getCoreVersion": {
                // This query has no try, so an exception from the core library propagates out of
                // the handler.
                String version = Libv2ray.checkVersionX();
                result.success(version);
                break;
            }
            case "getInstalledApps": {
                try {
                    List<Map<String, String>> apps = new ArrayList<>();
                    try {
                        PackageManager pm = plugin.applicationContext.getPackageManager();
                        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // Only launcher activities are listed. A package with several launcher
                        // entries appears once, under the first entry's label, and a null label
                        // falls back to the package name.
                        List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
                        Set<String> seen = new HashSet<>();
                        for (ResolveInfo ri : list) {
                            ActivityInfo activityInfo = ri.activityInfo;
                            if (activityInfo == null) {
                                continue;
                            }
                            String pkg = activityInfo.packageName;
                            if (pkg == null || seen.contains(pkg)) {
                                continue;
                            }
                            seen.add(pkg);

                            CharSequence label = ri.loadLabel(pm);
                            String name = label != null ? label.toString() : pkg;
                            Map<String, String> appMap = new HashMap<>();
                            appMap.put("packageName", pkg);
                            appMap.put("appName", name);
                            apps.add(appMap);
                        }
                    } catch (Exception ignored) {
                    }
                    // The inner catch swallows errors, so a failure part-way through still replies
                    // with the apps gathered so far.
                    result.success(apps);
                } catch (Exception e) {
                    List<Map<String, String>> apps = new ArrayList<>();
                    result.success(apps);
                }
                break;
            }
            case "setMode": {
                try {
                    String mode = (String) call.argument("mode");
                    if (mode != null) {
                        // Names are trimmed and upper-cased, so " proxy " matches PROXY.
                        // Unrecognised names, and any call made while not disconnected, leave the
                        // mode unchanged, and the reply is the mode in effect afterwards.
                        mode = mode.trim().toUpperCase();
                        // The mode only changes while disconnected.
                        boolean hard = ConfigUrlHolder.state == ConfigUrlHolder.ConnectionState.V2RAY_DISCONNECTED;
                        if (mode.equals("VPN") || mode.equals("VPN_TUN")) {
                            if (hard) ConfigUrlHolder.mode = ConfigUrlHolder.ConfigFlags.VPN_TUN;
                        } else if (mode.equals("PROXY") || mode.equals("PROXY_ONLY")) {
                            if (hard) ConfigUrlHolder.mode = ConfigUrlHolder.ConfigFlags.PROXY_ONLY;
                        }
                    }
                    String effective = ConfigUrlHolder.mode.toString();
                    result.success(effective);
                } catch (Exception e) {
                    String effective = ConfigUrlHolder.mode.toString();
                    result.success(effective);
                }
                break;
            }
            case "getMode": {
                try {
                    String effective = ConfigUrlHolder.mode.toString();
                    result.success(effective);
                } catch (Exception e) {
                    // UNKNOWN covers a failure reading the mode, such as a null value.
                    result.success("UNKNOWN");
                }
                break;
            }
            default:
                break;
        }
    }
}
