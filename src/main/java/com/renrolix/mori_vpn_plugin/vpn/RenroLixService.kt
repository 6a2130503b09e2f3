/*
 * Runs the VPN as a sticky foreground service driven by intent actions. CONNECT saves the config
 * to secure preferences and starts a tunnel task on a worker thread. DISCONNECT and FORCE_STOP
 * tear it down, and BLOCK_MODE replaces the tunnel with a kill-switch interface. The running flag
 * lets teardown happen once per start, and running together with blockMode gates the 5-second
 * heartbeat. When the system starts the service with no action or with the VpnService action,
 * restoreConnection rebuilds the CONNECT config from the keys startTunnel saved and reuses
 * startTunnel.
 */
package com.renrolix.mori_vpn_plugin.vpn

import registry.ServiceHelper
import C0.StatusPoster
import app.secure.SecurePreferences
import app.vpn.BackgroundTask
import app.vpn.ConnectionStateStore
import app.vpn.TunnelClient as LibboxClient
import app.vpn.NotificationHelper
import app.vpn.PlatformBridge
import app.vpn.ServiceFactoryProvider
import app.vpn.ServiceHelperProvider
import app.vpn.ResultSupplier as ShutdownAction
import app.vpn.VpnTaskRunnable
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import app.vpn2.VpnStatusStreamHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class RenroLixService : VpnService() {

    private val BLOCK_MODE_TIMEOUT_MS = 1000L

    /**
     * Current TUN descriptor; closed and nulled in block mode and when stopTunnel finds no client.
     */
    @JvmField
    var tunInterface: ParcelFileDescriptor? = null

    /**
     * Read by the heartbeat runnable, where true makes it return without writing or reposting;
     * cleared by both startTunnel and stopTunnel.
     */
    @Volatile
    @JvmField
    var blockMode = false
    @JvmField
    var tunnelStarted = false
    @JvmField
    var libboxClient: LibboxClient? = null

    /**
     * Atomic so that stopTunnel's getAndSet lets only one caller run the teardown for each time
     * the flag was raised.
     */
    @JvmField
    val running = AtomicBoolean(false)

    @JvmField
    var serverHost: String? = null

    @JvmField
    var protocol: String? = null
    @JvmField
    var restartPending = false
    /**
     * Main-looper handler the heartbeat reposts itself on; stopHeartbeat removes pending runs from
     * it.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val heartbeatRunnable =
        object : Runnable {
            override fun run() {
                // Checked on every tick, so clearing running or setting blockMode ends the loop at
                // the next run even without removeCallbacks.
                if (!running.get() || blockMode) return
                writeHeartbeat()
                // Reposting every 5000 ms refreshes last_heartbeat about every 5 s while the loop
                // lives.
                mainHandler.postDelayed(this, 5000)
            }
        }

    @JvmField
    var statusMessage: String? = ""
    @JvmField
    var connectionStatus: String? = null
    @JvmField
    var port = 8443
    @JvmField
    var lastError: String? = ""
    val connectionStateLazy =
        ServiceHelper.lazy(
            ServiceFactoryProvider(
                0,
                this
            )
        )
    /**
     * Casts whatever the holder returns, so a holder of another type fails with ClassCastException
     * on first use.
     */
    val connectionState: ConnectionStateStore
        get() = connectionStateLazy.getValue() as ConnectionStateStore
    val notificationBuilderLazy =
        ServiceHelper.lazy(
            ServiceHelperProvider(
                0,
                this
            )
        )
    val notificationBuilder: NotificationHelper
        get() = notificationBuilderLazy.getValue() as NotificationHelper

    companion object {

        @JvmStatic
        fun broadcastStatus(status: String) {
            VpnStatusStreamHandler.currentStatus = status
            val handler = Handler(Looper.getMainLooper())
            val runnable = StatusPoster(1, status)
            handler.post(runnable)
        }
    }

    /**
     * Every path returns START_STICKY, so the system may recreate the service with a null intent,
     * which lands in the restore branch below.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // A null intent or one without an action is treated as a restart by the system.
        if (action == null) {
            Log.i("RenroLixService", "Service started by system (no action specified)")
            restoreConnection()
            return START_STICKY
        }

        val intentAction: String = action
        when (intentAction) {
            "com.renrolix.mori_vpn_plugin.vpn.CONNECT" -> {
                // The intent is non-null here because a null intent already returned above.
                startTunnel(intent!!)
            }
            "com.renrolix.mori_vpn_plugin.vpn.DISCONNECT" -> {
                stopTunnel()
            }
            "com.renrolix.mori_vpn_plugin.vpn.FORCE_STOP" -> {
                // FORCE_STOP also removes the notification and stops the service, whereas
                // DISCONNECT leaves the service alive.
                stopTunnel()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            "com.renrolix.mori_vpn_plugin.vpn.BLOCK_MODE" -> {
                Log.v("RenroLixService", "Starting block mode")
                // Drops running before closing the old interface so the heartbeat stops reposting.
                // The kill-switch tunnel opens BLOCK_MODE_TIMEOUT_MS (1000 ms) after the close,
                // off the main thread.
                running.set(false)
                try {
                    tunInterface?.close()
                } catch (ignored: Throwable) {
                }
                tunInterface = null

                // Raising running again means a later DISCONNECT or stopTunnel still tears the
                // kill-switch state down.
                running.set(true)
                blockMode = true

                // Without an assignedIp extra, the fixed fallback address is used.
                var assignedIp = intent!!.getStringExtra("assignedIp")
                if (assignedIp == null) {
                    assignedIp = "10.255.255.1"
                }

                val dnsServers = intent.getSerializableExtra("dnsServers") as? ArrayList<String>
                if (dnsServers == null) {
                    ArrayList<String>()
                }

                // Both branches use the same notification, so the service is in the foreground
                // before the delayed tunnel task starts.
                val notification = notificationBuilder.buildNotification("Kill Switch Active")
                if (Build.VERSION.SDK_INT >= 29) {
                    PlatformBridge.showForeground(
                        this,
                        notification
                    )
                } else {
                    startForeground(4242, notification)
                }
                // Flutter sees disconnected while the kill switch is active.
                broadcastStatus("disconnected")
                // The same runnable type serves both paths: here with the address and 1, in
                // startTunnel with the config map and 0.
                val runnable = VpnTaskRunnable(
                    assignedIp,
                    1,
                    this
                )
                Thread {
                    Thread.sleep(BLOCK_MODE_TIMEOUT_MS)
                    runnable.run()
                }.start()
            }
            "android.net.VpnService" -> {
                // Always-On starts reuse restoreConnection, which skips the restart when a tunnel
                // is already running.
                Log.i("RenroLixService", "Service started by Android system (Always-On VPN)")
                restoreConnection()
            }
            "RESTART_SERVICE_AFTER_TASK_REMOVED" -> {
                // The alarm set in onTaskRemoved lands here; it only brings the service back and
                // leaves any current tunnel as it is.
                Log.i(
                    "RenroLixService",
                    "Service restarted after task removal - VPN continues"
                )
            }
        }

        return START_STICKY
    }

    override fun onDestroy() {
        Log.v("RenroLixService", "Service onDestroy - cleaning up")
        // The heartbeat is stopped here as well because stopTunnel does nothing when running is
        // already false.
        stopHeartbeat()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopTunnel()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.w("RenroLixService", "App task removed - VPN should continue independently")
        // A restart is scheduled only while a tunnel is up; otherwise the task removal proceeds
        // normally.
        if (running.get()) {
            Log.i(
                "RenroLixService",
                "VPN is running - scheduling restart to ensure survival on aggressive devices"
            )

            val restartIntent = Intent(applicationContext, RenroLixService::class.java)
            restartIntent.action = "RESTART_SERVICE_AFTER_TASK_REMOVED"

            // FLAG_ONE_SHOT | FLAG_IMMUTABLE
            val flags = 1140850688

            val pendingIntent =
                PendingIntent.getService(
                    this,
                    1,
                    restartIntent,
                    flags
                )

            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            // Fires 1 s later on the elapsed-realtime clock and wakes the device if needed; set()
            // is inexact, so delivery may come later.
            val triggerTime = SystemClock.elapsedRealtime() + 1000

            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent)

            Log.i(
                "RenroLixService",
                "Restart scheduled - service will survive app closure"
            )
        } else {
            Log.v("RenroLixService", "VPN not running - allowing normal task removal")
        }

        super.onTaskRemoved(rootIntent)
    }

    /**
     * Restarts rather than stacking tunnels: an existing one is stopped first and the new task
     * waits 500 ms after that stop, while a fresh start waits 0 ms.
     */
    fun startTunnel(intent: Intent) {
        var pauseMs = 0L
        if (running.get()) {
            Log.v("RenroLixService", "Stopping existing connection before starting tunnel")
            stopTunnel()
            pauseMs = 500L
        }
        running.set(true)

        // An intent without a HashMap under extra_config stops the service instead of connecting.
        val configMap = intent.getSerializableExtra("extra_config") as? HashMap<String, Any>
        if (configMap == null) {
            stopSelf()
            return
        }

        // Clearing blockMode lets the heartbeat run again after a kill-switch period.
        blockMode = false
        tunnelStarted = false
        val notification = notificationBuilder.buildNotification("Connecting")
        if (Build.VERSION.SDK_INT >= 29) {
            PlatformBridge.showForeground(
                this,
                notification
            )
        } else {
            startForeground(4242, notification)
        }

        broadcastStatus("connecting")

        val stateManager = connectionState
        try {
            // State is saved before the tunnel starts so restoreConnection can rebuild the same
            // config later; a failure here is only logged and the connection still proceeds.
            val prefs: SharedPreferences = SecurePreferences.getPrefs(stateManager.context)
            val map = configMap as? Map<*, *>
            // A missing or non-Boolean use_tor counts as false.
            val useTor = (map?.get("use_tor") as? Boolean) ?: false
            val editor = prefs.edit()
            editor.putString("server_id", (map as? Map<*, *>)?.get("server_id") as? String)

            editor.putString("session_id", (map as? Map<*, *>)?.get("session_id") as? String)

            editor.putString("access_code", (map as? Map<*, *>)?.get("access_code") as? String)

            editor.putBoolean("use_tor", useTor)

            // The config's host is saved as worker_endpoint and becomes host again in
            // restoreConnection.
            editor.putString("worker_endpoint", (map as? Map<*, *>)?.get("host") as? String)

            // Example: use_tor true saves hysteria2_tor, and restoreConnection takes its Tor
            // branch from either this value or the saved flag.
            val protocol = if (useTor) "hysteria2_tor" else "hysteria2"
            editor.putString("protocol", protocol)

            editor.putLong("connected_at", System.currentTimeMillis())
            // is_connected is the first key restoreConnection checks.
            editor.putBoolean("is_connected", true)

            // Tor details are written only when hysteria2_tor is a map; otherwise the h2_tor_*
            // keys keep whatever was saved before.
            if (useTor) {
                var map2: Map<*, *>? = null
                val hysteria2TorObj: Any? = (map as? Map<*, *>)?.get("hysteria2_tor")
                if (hysteria2TorObj is Map<*, *>) {
                    map2 = hysteria2TorObj
                }

                val map3 = map2
                if (map3 != null) {
                    // The host falls back to the top-level host when the Tor map has none.
                    val host = (map3 as? Map<*, *>)?.get("host") as? String
                        ?: (map as? Map<*, *>)?.get("host") as? String
                    editor.putString("h2_tor_host", host)

                    // Any Number is accepted, so a Long or Double still fits after toInt
                    // truncation; a missing port gives 8443.
                    editor.putInt("h2_tor_port", ((map3 as? Map<*, *>)?.get("port") as? Number)?.toInt() ?: 8443)

                    editor.putString(
                        "h2_tor_password",
                        (map3 as? Map<*, *>)?.get("password") as? String ?: ""
                    )
                }
            }

            // Both the assigned_ip and assignedIp spellings are accepted, with the first
            // preferred.
            val assignedIp =
                (map as? Map<*, *>)?.get("assigned_ip") as? String
                    ?: (map as? Map<*, *>)?.get("assignedIp") as? String

            editor.putString("assigned_ip", assignedIp)

            editor.putString(
                "server_country",
                (map as? Map<*, *>)?.get("server_country") as? String ?: "Unknown"
            )

            editor.putString("server_city", (map as? Map<*, *>)?.get("server_city") as? String ?: "Unknown")

            editor.putString("server_country_code", (map as? Map<*, *>)?.get("server_country_code") as? String ?: "XX")

            // Unlike the port, latency must be an Int; any other numeric type saves 0, which
            // restoreConnection later leaves out.
            editor.putInt(
                "server_latency_ms",
                (map as? Map<*, *>)?.get("server_latency_ms") as? Int ?: 0
            )

            // apply() writes to disk in the background rather than blocking this thread.
            editor.apply()
            Log.v("ConnectionStateManager", "Saved connection state: protocol=$protocol")
        } catch (e: Exception) {
            Log.e("ConnectionStateManager", "Failed to save connection state", e)
        }

        val runnable = VpnTaskRunnable(
            configMap,
            0,
            this
        )
        // The pause runs off the main thread.
        Thread {
            Thread.sleep(pauseMs)
            runnable.run()
        }.start()
    }

    /**
     * Only the caller that flips running from true to false does the teardown; any later call
     * returns at once.
     */
    fun stopTunnel() {
        if (running.getAndSet(false)) {
            Log.i("RenroLixService", "Stopping tunnel...")
            stopHeartbeat()
            blockMode = false

            connectionState.clearState()

            // The field is nulled before shutdown, so nothing reads the client while it closes.
            val packet = libboxClient
            libboxClient = null

            if (packet != null) {
                // The same latch goes to ShutdownAction, which is invoked after closeService or at
                // once when there is no box service, and to BackgroundTask on its own thread.
                val latch = CountDownLatch(1)
                val runnable = ShutdownAction(
                    0,
                    latch
                )
                Log.d(
                    "LibboxClient",
                    "Stopping libbox client"
                )
                val boxService = packet.boxService
                if (boxService == null) {
                    Log.w(
                        "LibboxClient",
                        "No libbox service to stop"
                    )
                    runnable.invoke()
                } else {
                    // closeService runs on its own thread, so the calling thread does not wait for
                    // it.
                    Thread { LibboxClient.closeService(boxService, packet, runnable) }.start()
                }
                val runnable3 = BackgroundTask(
                    latch,
                    0,
                    this
                )
                Thread(runnable3).start()
                // This path returns without closing tunInterface or broadcasting here; the steps
                // below run only when no client existed.
                return
            }
            Log.w("RenroLixService", "No client to stop")
            try {
                tunInterface?.close()
            } catch (ignored: Throwable) {
            }
            tunInterface = null

            broadcastStatus("disconnected")
            Log.i("RenroLixService", "Tunnel stopped and cleanup complete")
        }
    }

    /**
     * Stores the wall-clock time under last_heartbeat in a separate preferences file; a failure is
     * only logged.
     */
    fun writeHeartbeat() {
        try {
            getSharedPreferences("mori_vpn_heartbeat", 0).edit()
                .putLong("last_heartbeat", System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
            Log.w("RenroLixService", "Failed to write heartbeat: " + e.message)
        }
    }

    /**
     * Removes pending heartbeat runs and deletes the stored timestamp, so no last_heartbeat is
     * left behind once stopped.
     */
    fun stopHeartbeat() {
        mainHandler.removeCallbacks(heartbeatRunnable)
        try {
            getSharedPreferences("mori_vpn_heartbeat", 0).edit()
                .remove("last_heartbeat")
                .apply()
        } catch (e: Exception) {
            Log.w("RenroLixService", "Failed to clear heartbeat: " + e.message)
        }
        Log.v("RenroLixService", "Heartbeat stopped")
    }

    /**
     * Rebuilds a CONNECT intent from what startTunnel saved and passes it straight to startTunnel.
     * It returns early when a tunnel is running, when is_connected is false, or when server_id,
     * session_id or access_code is missing.
     */
    fun restoreConnection() {
        if (running.get()) {
            Log.v("RenroLixService", "Service already running, skipping Always-On VPN restart")
            return
        }

        val stateManager = connectionState
        val prefs = SecurePreferences.getPrefs(stateManager.context)
        if (!prefs.getBoolean("is_connected", false)) {
            Log.v("RenroLixService", "No active connection to restore (Always-On VPN)")
            return
        }

        val savedServerId = prefs.getString("server_id", null) ?: run {
            Log.v("RenroLixService", "No active connection to restore (Always-On VPN)")
            return
        }
        val savedSessionId = prefs.getString("session_id", null) ?: run {
            Log.v("RenroLixService", "No active connection to restore (Always-On VPN)")
            return
        }
        val savedAccessCode = prefs.getString("access_code", null) ?: run {
            Log.v("RenroLixService", "No active connection to restore (Always-On VPN)")
            return
        }

        val savedWorkerEndpoint = prefs.getString("worker_endpoint", null)
        val savedProtocol = prefs.getString("protocol", null)
        val savedUseTor = prefs.getBoolean("use_tor", false)

        // Optional keys are added only when present, so the map uses the same keys startTunnel
        // reads.
        val savedConfig = mutableMapOf<String, Any>(
            "server_id" to savedServerId,
            "session_id" to savedSessionId,
            "access_code" to savedAccessCode,
            "use_tor" to savedUseTor
        )
        if (savedWorkerEndpoint != null) {
            savedConfig["host"] = savedWorkerEndpoint
        }
        if (savedProtocol != null) {
            savedConfig["protocol"] = savedProtocol
        }

        // Either saved Tor signal selects this branch, but the Tor map and host override are added
        // only when both host and password were saved; for example, a saved host and password with
        // no port give port 8443, and host becomes the Tor host.
        if (savedUseTor || savedProtocol == "hysteria2_tor") {
            val torHost = prefs.getString("h2_tor_host", null)
            val torPort = prefs.getInt("h2_tor_port", 8443)
            val torPassword = prefs.getString("h2_tor_password", null)
            if (torHost != null && torPassword != null) {
                savedConfig["hysteria2_tor"] =
                    mapOf(
                        "host" to torHost,
                        "port" to torPort,
                        "password" to torPassword
                    )
                savedConfig["host"] = torHost
            }
        }

        val savedAssignedIp = prefs.getString("assigned_ip", null)
        if (savedAssignedIp != null) {
            savedConfig["assigned_ip"] = savedAssignedIp
        }

        val savedCountry = prefs.getString("server_country", null)
        if (savedCountry != null) {
            savedConfig["server_country"] = savedCountry
        }

        val savedCity = prefs.getString("server_city", null)
        if (savedCity != null) {
            savedConfig["server_city"] = savedCity
        }

        val savedCountryCode = prefs.getString("server_country_code", null)
        if (savedCountryCode != null) {
            savedConfig["server_country_code"] = savedCountryCode
        }

        val latency = prefs.getInt("server_latency_ms", 0)

        // A stored 0, which is also the default, is left out of the config.
        if (latency > 0) {
            savedConfig["server_latency_ms"] = latency
        }

        Log.i("RenroLixService", "Restoring VPN connection from saved state (Always-On VPN)")
        val intent = Intent(this, RenroLixService::class.java)
        intent.action = "com.renrolix.mori_vpn_plugin.vpn.CONNECT"
        // Copied into a HashMap because startTunnel accepts only a HashMap under extra_config.
        val configForIntent = HashMap(savedConfig)
        intent.putExtra("extra_config", configForIntent)

        try {
            // Called directly rather than through startService, so only exceptions thrown before
            // its worker thread starts reach the catch below.
            startTunnel(intent)
            Log.i("RenroLixService", "VPN connection restored successfully (Always-On VPN)")
        } catch (e: Exception) {
            Log.e("RenroLixService", "Failed to restore VPN connection (Always-On VPN)", e)
            // On such a failure the saved state is cleared and the service stops itself instead of
            // retrying.
            stateManager.clearState()
            stopSelf()
        }
    }
}
