package vpn.tunnel;

import android.app.Activity;
import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.profileinstaller.ProfileInstallerInitializer;

import app.handlers.VpnConnectionHandler;
import app.secure.SecurePreferences;
import app.vpn2.VpnPlugin;
import app.vpn2.VpnStatusStreamHandler;

import bridge.MethodResultCallback;

import collections.Maps;

import data.Pair;

import io.sentry.IScopes;
import io.sentry.SentryOptions;
import io.sentry.ShutdownHookIntegration;
import io.sentry.android.core.ActivityFramesTracker;
import io.sentry.android.replay.ScreenshotRecorderConfig;
import io.sentry.cache.PersistingScopeObserver;
import io.sentry.flutter.SentryFlutterReplayRecorder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.OutputStream;
import java.util.Map;
import java.util.Random;

import prefs.EncryptedPreferences;

/**
 * Another runnable that dispatches on taskId, but this constructor takes target first and taskId
 * second. Each case casts target and argument to its own types.
 */
public final class ConnectionTaskRunnable implements Runnable {
    public final int taskId;
    public final Object target;
    public final Object argument;

    public ConnectionTaskRunnable(Object obj, int i, Object obj2) {
        this.taskId = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                FileDescriptor fileDescriptor = (FileDescriptor) this.argument;
                String str = (String) this.target;
                int attempt = 0;
                // Polls up to 50 times with a 100 ms sleep each, so it gives up after at least 5
                // s. Logs fire only on attempts 0, 10, 20, 30 and 40 to limit noise. An attempt
                // that throws still counts toward the 50.
                while (attempt < 50) {
                    try {
                        Thread.sleep(100L);
                        // A failing existence check still falls through to the connection attempt.
                        boolean missing = false;
                        try {
                            missing = !new File(str).exists();
                        } catch (Throwable th) {
                        }
                        if (missing) {
                            if (attempt % 10 == 0) {
                                Log.i("SOCK_FILE", "Waiting for tun2socks socket: " + str);
                            }
                        } else {
                            LocalSocket localSocket = new LocalSocket();
                            localSocket.connect(new LocalSocketAddress(str, LocalSocketAddress.Namespace.FILESYSTEM));
                            if (localSocket.isConnected()) {
                                Log.i("SOCK_FILE", "Connected to sock file [" + str + "]");
                                OutputStream outputStream = localSocket.getOutputStream();
                                // The descriptor travels as ancillary data, which needs at least
                                // one ordinary byte written with it. The single byte 32 carries
                                // it. Clearing the descriptors afterwards keeps them off any later
                                // write.
                                localSocket.setFileDescriptorsForSend(new FileDescriptor[]{fileDescriptor});
                                outputStream.write(32);
                                localSocket.setFileDescriptorsForSend(null);
                                localSocket.shutdownOutput();
                                localSocket.close();
                                return;
                            }
                            // When the socket reports not connected without throwing, the failure
                            // is logged and retried on the next attempt.
                            Log.e("SOCK_FILE", "Unable to connect to localSocksFile [" + str + "]");
                        }
                    } catch (Exception e) {
                        if (attempt % 10 == 0) {
                            Log.e("V2rayVPNService", "sendFd failed =>", e);
                        }
                    }
                    attempt++;
                }
                Log.e("SOCK_FILE", "Giving up waiting for tun2socks socket after timeout: " + str);
                return;
            case 1:
                Context context = (Context) this.argument;
                Handler handler = Build.VERSION.SDK_INT >= 28
                        ? ProfileInstallerInitializer.b_2.a(Looper.getMainLooper())
                        : new Handler(Looper.getMainLooper());
                // max is always 1000, so the delay falls in 5000..5999 ms.
                int max = Math.max(1000, 1);
                int nextInt = new Random().nextInt(max) + 5000;
                // Posted on the main looper. The follow-up task hands its work to a single-thread
                // executor, so the main thread is not held up.
                handler.postDelayed(new FailoverTaskRunnable(1, context), nextInt);
                return;
            case 2:
                IScopes iScopes = (IScopes) this.target;
                ShutdownHookIntegration.c(iScopes, (SentryOptions) this.argument);
                return;
            case 3:
                ActivityFramesTracker.e((ActivityFramesTracker) this.target, (Activity) this.argument);
                return;
            case 4:
                PersistingScopeObserver.l((PersistingScopeObserver) this.target, (Runnable) this.argument);
                return;
            case 5:
                SentryFlutterReplayRecorder.a((SentryFlutterReplayRecorder) this.target, (ScreenshotRecorderConfig) this.argument);
                return;
            default:
                // Answers result exactly once on every path. A stale heartbeat returns null, like
                // the disconnected state, but leaves the stored prefs as they are.
                VpnConnectionHandler vpnConnectionHandler = (VpnConnectionHandler) this.target;
                MethodResultCallback result = (MethodResultCallback) this.argument;
                // Any exception, including a failed prefs read, becomes an ERROR reply carrying
                // its message.
                try {
                    Context appContext = ((VpnPlugin) vpnConnectionHandler.binding.plugin).applicationContext;
                    if (appContext == null) {
                        result.error("NO_CONTEXT", "Application context unavailable", null);
                        return;
                    }
                    EncryptedPreferences prefs = (EncryptedPreferences) SecurePreferences.INSTANCE.getPreferences(appContext);
                    if (!prefs.getBoolean("is_connected", false)) {
                        result.success(null);
                        return;
                    }
                    if (!VpnConnectionHandler.isHeartbeatFresh(appContext)) {
                        Log.w("VpnConnectionHandler", "Preferences show connected but own VPN not running, returning null (prefs preserved for termination)");
                        result.success(null);
                        return;
                    }
                    // Missing values default to null, false or 0. The exceptions are the location
                    // fields, which fall back to "Unknown", and the country code, which falls back
                    // to "XX".
                    Map info = Maps.mapOf(new Pair[]{new Pair("server_id", prefs.getString("server_id", null)), new Pair("session_id", prefs.getString("session_id", null)), new Pair("access_code", prefs.getString("access_code", null)), new Pair("use_tor", Boolean.valueOf(prefs.getBoolean("use_tor", false))), new Pair("worker_endpoint", prefs.getString("worker_endpoint", null)), new Pair("protocol", prefs.getString("protocol", null)), new Pair("connected_at", Long.valueOf(prefs.getLong("connected_at", 0L))), new Pair("status", VpnStatusStreamHandler.currentStatus), new Pair("assigned_ip", prefs.getString("assigned_ip", null)), new Pair("server_country", prefs.getString("server_country", "Unknown")), new Pair("server_city", prefs.getString("server_city", "Unknown")), new Pair("server_country_code", prefs.getString("server_country_code", "XX")), new Pair("server_latency_ms", Integer.valueOf(prefs.getInt("server_latency_ms", 0)))});
                    result.success(info);
                    return;
                } catch (Exception e) {
                    Log.e("VpnConnectionHandler", "Failed to get connection info", e);
                    result.error("ERROR", "Failed to get connection info: " + e.getMessage(), null);
                    return;
                }
        }
    }
}
