/*
 * Runs one of two tasks, picked by taskId, with target and argument cast to the types that case
 * expects. Case 0 hands a FileDescriptor to whatever listens on a filesystem Unix socket at the
 * path in target. It polls every 100 ms for up to 50 attempts, connects, and sends one byte that
 * carries the descriptor. Every other taskId answers a Flutter MethodChannel result: an error when
 * there is no application context, null when the stored state is not connected or the heartbeat is
 * stale, and otherwise a map read from secure preferences.
 */
package vpn.tunnel;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import app.handlers.VpnConnectionHandler;
import app.secure.SecurePreferences;
import app.vpn2.VpnPlugin;
import app.vpn2.VpnStatusStreamHandler;

import io.flutter.plugin.common.MethodChannel;

import kotlin.collections.MapsKt;

import kotlin.Pair;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import android.content.SharedPreferences;

public final class ConnectionTaskRunnable implements Runnable {
    public final int taskId;
    /**
     * target and argument change type with taskId: a String path and a FileDescriptor for case 0,
     * a VpnConnectionHandler and a MethodChannel.Result for every other value.
     */
    public final Object target;
    public final Object argument;

    /**
     * The parameter order is (target, taskId, argument), which differs from the field order.
     */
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
                // Each of the 50 attempts sleeps 100 ms first, so giving up takes at least 5
                // seconds.
                while (attempt < 50) {
                    LocalSocket localSocket = null;
                    try {
                        // Because the sleep comes first, even the first attempt waits. An
                        // interrupt thrown here lands in the catch below, and the loop goes on to
                        // the next attempt.
                        Thread.sleep(100L);
                        // A failing existence check still falls through to the connection attempt.
                        boolean missing = false;
                        try {
                            missing = !new File(str).exists();
                        } catch (Throwable th) {
                        }
                        if (missing) {
                            // This logs only on attempts 0, 10, 20, 30 and 40, which gives at most
                            // five waiting lines.
                            if (attempt % 10 == 0) {
                                Log.i("SOCK_FILE", "Waiting for tun2socks socket: " + str);
                            }
                        } else {
                            localSocket = new LocalSocket();
                            localSocket.connect(new LocalSocketAddress(str, LocalSocketAddress.Namespace.FILESYSTEM));
                            if (localSocket.isConnected()) {
                                Log.i("SOCK_FILE", "Connected to sock file [" + str + "]");
                                OutputStream outputStream = localSocket.getOutputStream();
                                // The descriptor goes as ancillary data with the next write, so
                                // the single byte 32 written below is what carries it across.
                                localSocket.setFileDescriptorsForSend(new FileDescriptor[]{fileDescriptor});
                                outputStream.write(32);
                                // Clearing the list keeps any later write on this socket from
                                // sending the descriptor again.
                                localSocket.setFileDescriptorsForSend(null);
                                localSocket.shutdownOutput();
                                localSocket.close();
                                return;
                            }
                            // When connect returns without an exception but the socket is not
                            // connected, the socket is closed and the loop moves on to the next
                            // attempt.
                            Log.e("SOCK_FILE", "Unable to connect to localSocksFile [" + str + "]");
                            localSocket.close();
                        }
                    } catch (Exception e) {
                        if (attempt % 10 == 0) {
                            Log.e("V2rayVPNService", "sendFd failed =>", e);
                        }
                        // A socket that failed to connect or to send is closed before the next
                        // attempt opens another.
                        if (localSocket != null) {
                            try {
                                localSocket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    attempt++;
                }
                Log.e("SOCK_FILE", "Giving up waiting for tun2socks socket after timeout: " + str);
                return;
            default:
                VpnConnectionHandler vpnConnectionHandler = (VpnConnectionHandler) this.target;
                MethodChannel.Result result = (MethodChannel.Result) this.argument;
                try {
                    // The context is read from the VpnPlugin held in the handler's binding.
                    Context appContext = ((VpnPlugin) vpnConnectionHandler.binding.target).applicationContext;
                    if (appContext == null) {
                        result.error("NO_CONTEXT", "Application context unavailable", null);
                        return;
                    }
                    SharedPreferences prefs = SecurePreferences.INSTANCE.getPrefs(appContext);
                    // Not connected answers success with null rather than an error, so the caller
                    // sees null for this case and for a stale heartbeat alike.
                    if (!prefs.getBoolean("is_connected", false)) {
                        result.success(null);
                        return;
                    }
                    if (!VpnConnectionHandler.isHeartbeatFresh(appContext)) {
                        Log.w("VpnConnectionHandler", "Preferences show connected but own VPN not running, returning null (prefs preserved for termination)");
                        result.success(null);
                        return;
                    }
                    // Missing string keys map to null, except server_country and server_city,
                    // which default to "Unknown", and server_country_code, which defaults to "XX".
                    // connected_at and server_latency_ms default to 0 and use_tor to false. status
                    // comes from the live stream handler rather than from preferences.
                    Map info = MapsKt.mapOf(new Pair[]{new Pair("server_id", prefs.getString("server_id", null)), new Pair("session_id", prefs.getString("session_id", null)), new Pair("access_code", prefs.getString("access_code", null)), new Pair("use_tor", Boolean.valueOf(prefs.getBoolean("use_tor", false))), new Pair("worker_endpoint", prefs.getString("worker_endpoint", null)), new Pair("protocol", prefs.getString("protocol", null)), new Pair("connected_at", Long.valueOf(prefs.getLong("connected_at", 0L))), new Pair("status", VpnStatusStreamHandler.getCurrentStatus()), new Pair("assigned_ip", prefs.getString("assigned_ip", null)), new Pair("server_country", prefs.getString("server_country", "Unknown")), new Pair("server_city", prefs.getString("server_city", "Unknown")), new Pair("server_country_code", prefs.getString("server_country_code", "XX")), new Pair("server_latency_ms", Integer.valueOf(prefs.getInt("server_latency_ms", 0)))});
                    result.success(info);
                    return;
                } catch (Exception e) {
                    // Any exception here becomes an error result with code "ERROR", including a
                    // ClassCastException when a key holds a different type than the getter
                    // expects.
                    Log.e("VpnConnectionHandler", "Failed to get connection info", e);
                    result.error("ERROR", "Failed to get connection info: " + e.getMessage(), null);
                    return;
                }
        }
    }
}
