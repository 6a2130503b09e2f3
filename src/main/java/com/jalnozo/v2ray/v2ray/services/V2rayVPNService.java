/*
 * Runs one V2Ray connection per start. onStartCommand either disconnects (null intent or STOP) or
 * shuts down the previous run and starts a new one: the core through AppConfigStore, then, in
 * VPN_TUN mode, the tun from tunBuilder and tun2socks through runTun2socks. On success it sets the
 * state to connected and schedules broadcastState every second. It also schedules DelayMonitor at
 * the health-check interval when currentConfig.enableUdp is set and fallbacks exist. Any failure
 * goes through disconnect, which runs shutDown, clears the active config, broadcasts the
 * disconnected state and stops the service.
 */
package com.jalnozo.v2ray.v2ray.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.config.ConfigUrlHolder;
import app.config.V2rayConfig;
import app.config.V2rayConfigParser;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import store.AppConfigStore;
import vpn.tunnel.ConnectionTaskRunnable;
import vpn.tunnel.FailoverTaskRunnable;
import vpn.tunnel.TunnelTaskRunnable;

/**
 * Runs a V2Ray connection: the core, and in VPN_TUN mode the tun with tun2socks in front of the
 * core's socks inbound; PROXY_ONLY runs the core alone. While connected it broadcasts its state
 * each second and, with the watchdog on and fallbacks given, checks the connection's health.
 */
public class V2rayVPNService extends VpnService {
    /**
     * Set by runTun2socks and destroyed in shutDown. It is volatile because the watcher thread and
     * the timer threads read it.
     */
    public volatile Process tun2socksProcess;
    private volatile Thread tun2socksWatcher;
    /**
     * True only once the core has started. shutDown clears it, and onDestroy uses it to decide
     * whether to disconnect.
     */
    public volatile boolean isRunning;
    public volatile V2rayConfig currentConfig;
    /**
     * The service owns this descriptor. shutDown closes it and sets it to null.
     */
    private ParcelFileDescriptor tun;
    private ScheduledExecutorService timer;
    /**
     * Set at every start. broadcastState counts the connection duration from it, and 0 reports a
     * duration of 0 seconds.
     */
    private long connectedAt;

    /** The periodic health check: FailoverTaskRunnable acts on its outer service. */
    public static final class DelayMonitor implements Runnable {
        public final V2rayVPNService outer;

        public DelayMonitor(V2rayVPNService outer) {
            this.outer = outer;
        }

        @Override
        public void run() {
            // Each tick builds a fresh FailoverTaskRunnable around this monitor, and that runnable
            // reaches the service through outer.
            new FailoverTaskRunnable(0, this).run();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service that the system restarts receives a null intent. That case is handled
        // as a disconnect, not a reconnect.
        if (intent == null || "STOP".equals(intent.getStringExtra("COMMAND"))) {
            disconnect();
            return START_NOT_STICKY;
        }
        // A start while already connected first tears down the earlier core, timer, tun2socks and
        // tun, so none of them outlive the new run.
        shutDown();
        connectedAt = System.currentTimeMillis();
        currentConfig = (V2rayConfig) intent.getSerializableExtra("V2RAY_CONFIG");
        startForeground(1, notification());
        try {
            AppConfigStore.getInstance().start(currentConfig);
            isRunning = true;
            if (ConfigUrlHolder.mode == ConfigUrlHolder.ConfigFlags.VPN_TUN) {
                tun = tunBuilder().establish();
                // VpnService.Builder.establish returns null when the app is not prepared as the
                // VPN or has lost that permission.
                if (tun == null) throw new IllegalStateException("the tun could not be established");
                runTun2socks();
            }
        } catch (Exception e) {
            Log.e("V2rayVPNService", "start failed => ", e);
            // A failure at any step tears down everything started so far and reports disconnected.
            // START_NOT_STICKY keeps the system from restarting the service after this.
            disconnect();
            return START_NOT_STICKY;
        }
        ConfigUrlHolder.state = ConfigUrlHolder.ConnectionState.V2RAY_CONNECTED;
        // Two threads: the health check's measurements don't hold up the per-second state.
        timer = Executors.newScheduledThreadPool(2);
        // The initial delay of 0 sends the first state broadcast at once. After that, each
        // broadcast starts 1 s after the previous one ends.
        timer.scheduleWithFixedDelay(this::broadcastState, 0, 1, TimeUnit.SECONDS);
        ArrayList<V2rayConfig> fallbacks = ConfigUrlHolder.failoverConfigs;
        // The health check needs both enableUdp and at least one fallback that parsed. Its first
        // run comes one full interval after the start.
        if (currentConfig.enableUdp && fallbacks != null && !fallbacks.isEmpty()) {
            long interval = ConfigUrlHolder.healthCheckIntervalMs;
            timer.scheduleWithFixedDelay(new DelayMonitor(this), interval, interval, TimeUnit.MILLISECONDS);
        }
        return START_STICKY;
    }

    private Builder tunBuilder() throws Exception {
        V2rayConfig config = currentConfig;
        Builder builder = new Builder().setSession(config.remark).setMtu(1500);
        builder.addAddress(InetAddress.getByName("26.26.26.1"), 30);
        if (config.autoRun) builder.addAddress(InetAddress.getByName("fd00:1:fd00::1"), 126);
        ArrayList<String> routes = new ArrayList<>();
        if (config.proxyIps != null) routes.addAll(config.proxyIps);
        if (routes.isEmpty()) routes.add("0.0.0.0/0");
        if (routes.size() == 1 && routes.get(0).equals("0.0.0.0/0") && config.autoRun) routes.add("::/0");
        for (String route : routes) {
            String[] parts = route.split("/");
            // Each entry must be "address/prefix". A missing "/" throws
            // ArrayIndexOutOfBoundsException, which onStartCommand catches before it disconnects.
            builder.addRoute(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1]));
        }
        // Bypassed subnets and excluded routes stay outside the tun (from API 33).
        ArrayList<String> outside = new ArrayList<>();
        if (config.directIps != null) outside.addAll(config.directIps);
        if (config.blockedDomains != null) outside.addAll(config.blockedDomains);
        // excludeRoute and IpPrefix need API 33. Below that the list is swapped for an empty one,
        // so nothing is excluded.
        for (String route : Build.VERSION.SDK_INT >= 33 ? outside : new ArrayList<String>()) {
            String[] parts = route.split("/");
            builder.excludeRoute(new IpPrefix(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1])));
        }
        if (config.dnsServers != null) {
            for (String dns : config.dnsServers) builder.addDnsServer(InetAddress.getByName(dns));
        }
        // An allow list takes the tun to those apps only; otherwise the blocked apps and this app,
        // whose core must reach the servers directly, stay outside it.
        ArrayList<String> allowed = config.proxyDomains;
        // In disallow mode this app's package is always outside the tun. In allow mode it is not
        // added to the allowed list.
        ArrayList<String> blocked = new ArrayList<>(Arrays.asList(getPackageName()));
        if (config.directDomains != null) blocked.addAll(config.directDomains);
        // A non-empty allow list wins, and the blocked list is then ignored. An unknown package is
        // logged and skipped without aborting the build.
        for (String app : allowed != null && !allowed.isEmpty() ? allowed : blocked) {
            try {
                if (allowed != null && !allowed.isEmpty()) builder.addAllowedApplication(app);
                else builder.addDisallowedApplication(app);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("V2rayVPNService", "no such app: " + app);
            }
        }
        return builder;
    }

    /** Starts tun2socks on the tun and the core's socks port, then sends it the tun's descriptor. */
    public void runTun2socks() {
        // The same socket path goes to tun2socks as --sock-path and to ConnectionTaskRunnable, so
        // both use the same file.
        File sock = new File(getFilesDir(), "sock_path");
        String binary = new File(getApplicationInfo().nativeLibraryDir, "libtun2socks.so").getAbsolutePath();
        try {
            // The socks address uses currentConfig.socksPort, where the core's socks inbound must
            // listen. The tunmtu of 1500 matches the tun's setMtu(1500).
            tun2socksProcess = new ProcessBuilder(binary, "--netif-ipaddr", "26.26.26.2", "--netif-netmask",
                    "255.255.255.252", "--socks-server-addr", "127.0.0.1:" + currentConfig.socksPort, "--tunmtu",
                    "1500", "--sock-path", sock.getAbsolutePath(), "--enable-udprelay", "--loglevel", "error")
                    .directory(getFilesDir()).inheritIO().start();
        } catch (Exception e) {
            Log.e("V2rayVPNService", "tun2socks failed to start => ", e);
            // Returns without starting the watcher or the descriptor thread. The core and the tun
            // stay up.
            return;
        }
        tun2socksWatcher = new Thread(new TunnelTaskRunnable(0, this));
        tun2socksWatcher.start();
        // Reads tun, so this runs only after establish has set it, as in onStartCommand.
        new Thread(new ConnectionTaskRunnable(sock.getAbsolutePath(), 0, tun.getFileDescriptor())).start();
    }

    private void broadcastState() {
        // Example: 3725 s gives hours 3725/3600 = 1, minutes 3725/60%60 = 2 and seconds 5, each
        // passed through twoDigits and joined with colons.
        long seconds = connectedAt == 0 ? 0 : (System.currentTimeMillis() - connectedAt) / 1000;
        // setPackage limits delivery to receivers in this app.
        Intent info = new Intent("V2RAY_CONNECTION_INFO").setPackage(getPackageName());
        info.putExtra("state", ConfigUrlHolder.state.toString());
        info.putExtra("duration", V2rayConfigParser.twoDigits((int) (seconds / 3600)) + ":"
                + V2rayConfigParser.twoDigits((int) (seconds / 60 % 60)) + ":"
                + V2rayConfigParser.twoDigits((int) (seconds % 60)));
        if (currentConfig != null) info.putExtra("remark", currentConfig.remark);
        sendBroadcast(info);
    }

    private Notification notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists has no effect, so calling this on every start
            // is harmless.
            manager.createNotificationChannel(
                    new NotificationChannel("v2ray_myanmar", "V2Ray", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "v2ray_myanmar");
        } else {
            builder = new Notification.Builder(this);
        }
        // An icon id of 0 falls back to the app's own icon, and a null label falls back to
        // "Disconnect".
        int icon = ConfigUrlHolder.settings.iconResId;
        String label = ConfigUrlHolder.disconnectLabel;
        // The action sends this service a STOP command, which onStartCommand answers with
        // disconnect. FLAG_IMMUTABLE satisfies the mutability flag that Android 12 and later
        // require.
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, V2rayVPNService.class).putExtra("COMMAND", "STOP"), PendingIntent.FLAG_IMMUTABLE);
        return builder.setSmallIcon(icon != 0 ? icon : getApplicationInfo().icon)
                .setContentTitle(ConfigUrlHolder.settings.appName)
                .setContentText(currentConfig.remark)
                .addAction(new Notification.Action.Builder(null, label != null ? label : "Disconnect", stop).build())
                .build();
    }

    /** Stops the health check, the core, tun2socks and the tun, without telling anyone. */
    private void shutDown() {
        isRunning = false;
        // shutdownNow interrupts a running health check, and AppConfigStore.start refuses to start
        // a core from an interrupted thread.
        if (timer != null) timer.shutdownNow();
        // The watcher of the stopped tun2socks ends without a restart, even if a new start follows.
        if (tun2socksWatcher != null) tun2socksWatcher.interrupt();
        if (tun2socksProcess != null) tun2socksProcess.destroy();
        AppConfigStore.getInstance().stop();
        try {
            if (tun != null) tun.close();
        } catch (Exception ignored) {
        }
        // Cleared even when close threw, so a later start never reuses a stale descriptor.
        tun = null;
    }

    public void disconnect() {
        shutDown();
        ConfigUrlHolder.activeConfig = null;
        ConfigUrlHolder.state = ConfigUrlHolder.ConnectionState.V2RAY_DISCONNECTED;
        // The timer is already gone after shutDown, so this is the last state broadcast and it
        // reports disconnected.
        broadcastState();
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onRevoke() {
        // The system calls this when the VPN permission is withdrawn, for example when another VPN
        // takes over.
        disconnect();
    }

    @Override
    public void onDestroy() {
        // disconnect calls stopSelf, which leads back here with isRunning already false, so it is
        // not repeated.
        if (isRunning) disconnect();
        super.onDestroy();
    }
}
