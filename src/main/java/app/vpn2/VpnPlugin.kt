package app.vpn2

import android.app.Activity
import android.content.Context
import android.content.Intent
import pluginregistry.PluginRegistry as AppContainer
import app.handlers.BatteryOptHandler
import app.handlers.DiagnosticsHandler
import app.handlers.ManufacturerHandler
import app.handlers.MethodHandler
import app.handlers.RelayProxyHandler
import app.handlers.VpnConnectionHandler
import app.handlers.VpnHandler
import app.handlers.VpnPermissionHandler
import app.relay.RelayProxyManager
import app.vpn.ServiceCallback
import app.vpn.ServiceFactoryProvider
import app.vpn.ServiceHelperProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/**
 * VPN Plugin
 *
 * - ALL channels created ONLY in onAttachedToEngine()
 * - Channels bound to Flutter ENGINE lifecycle (not Activity)
 */
class VpnPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    // ═══════════════════════════════════════════════════════════════════════════
    // CORE CHANNELS - Created once per Flutter Engine lifetime
    // ═══════════════════════════════════════════════════════════════════════════

    private lateinit var methodChannel: MethodChannel

    // ═══════════════════════════════════════════════════════════════════════════
    // FLUTTER ENGINE REFERENCES
    // ═══════════════════════════════════════════════════════════════════════════
    @JvmField var applicationContext: Context? = null
    @JvmField var activityPlugin: Activity? = null 
    // ═══════════════════════════════════════════════════════════════════════════
    // VPN LOGIC COMPONENTS
    // ═══════════════════════════════════════════════════════════════════════════
    @JvmField var vpnManager: RelayProxyManager? = null
    private lateinit var permissionHandler: VpnPermissionHandler
    // ═══════════════════════════════════════════════════════════════════════════
    // PLUGIN SCOPE - Cancelled in onDetachedFromEngine()
    // ═══════════════════════════════════════════════════════════════════════════
    private val pluginScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    // ═══════════════════════════════════════════════════════════════════════════
    // REQUEST HANDLERS - Tried in order for each method call
    // ═══════════════════════════════════════════════════════════════════════════
    private val handlers = mutableListOf<MethodHandler>()

    // ═══════════════════════════════════════════════════════════════════════════
    // FLUTTER PLUGIN LIFECYCLE - Engine-level initialization
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * This is the ONLY place where channels are created.
     * Called when the FlutterEngine is attached, NOT when Activity is created.
     */
    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        val context = binding.applicationContext
        applicationContext = context

        // Register the application context once; another context afterwards is an error
        val appContext = context.applicationContext
        val registeredContext = AppContainer.appContext
        // Identity check: attaching again with the same application context is allowed, but a
        // different one throws before any channel is created.
        if (registeredContext != null && registeredContext !== appContext) {
            throw IllegalStateException("AppContainer already initialized with different context")
        }
        AppContainer.appContext = appContext

        methodChannel =
            MethodChannel(binding.binaryMessenger, "com.renrolix/vpn_methods")
        methodChannel.setMethodCallHandler(this)
        // The stream handler keeps its sink in a static field, so events go to whichever listener
        // subscribed most recently.
        EventChannel(binding.binaryMessenger, "com.renrolix/vpn_events")
            .setStreamHandler(VpnStatusStreamHandler())

        // Initialize VPN Manager (shared instance)
        var manager = RelayProxyManager.INSTANCE
        // The manager is shared across engine attachments, and only the first attachment builds
        // it. It is given the application context, so no Activity is retained.
        if (manager == null) {
            manager = RelayProxyManager(context.applicationContext)
            RelayProxyManager.INSTANCE = manager
        }
        vpnManager = manager
        
        // Initialize handlers
        val callback = ServiceCallback(2, this)
        val factory = ServiceFactoryProvider(1, this)
        
        permissionHandler = VpnPermissionHandler(factory, callback)
        // Cleared first so a repeated attach cannot leave old handlers in the list, where they
        // would be tried ahead of the new ones.
        handlers.clear()
        // Order matters: onMethodCall stops at the first handler that accepts the method, so
        // earlier entries win any name they share with later ones.
        handlers.add(permissionHandler)
        handlers.add(VpnConnectionHandler(callback))
        handlers.add(BatteryOptHandler(callback))
        handlers.add(ManufacturerHandler(callback))
        handlers.add(VpnHandler(callback))
        handlers.add(DiagnosticsHandler(callback))
        handlers.add(RelayProxyHandler(ServiceHelperProvider(1, this), pluginScope))
    }

    /**
     * Called when Activity is attached to this engine.
     * Do NOT create channels here - they already exist!
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) { 
        activityPlugin = binding.activity
        // This listener lets the permission flow's activity result reach this plugin. Registration
        // is repeated on reattach because that arrives with a new binding.
        binding.addActivityResultListener(this)
    }

    /**
     * Called when Activity is detached from this engine.
     * Clean up ONLY activity-specific resources, NOT channels.
     */
    override fun onDetachedFromActivity() { 
        // Only the Activity reference is dropped; channels and handlers stay bound to the engine.
        activityPlugin = null
    }

    /**
     * Called during configuration changes (rotation, etc).
     * Do NOT touch channels here.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { 
        activityPlugin = binding.activity
        binding.addActivityResultListener(this)
    }

    /**
     * Called when Activity is detached for config changes.
     */
    override fun onDetachedFromActivityForConfigChanges() { 
        activityPlugin = null
    }


    /**
     * This is the ONLY place where engine cleanup happens.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Null channel handlers (stops dispatching)
        methodChannel.setMethodCallHandler(null)

        // Stop VPN manager
        val manager = vpnManager
        if (manager != null) {
            // The manager's scope is cancelled before stop() runs. runBlocking then blocks the
            // detaching thread until stop() returns.
            manager.scope.cancel()
            runBlocking { manager.stopProxy() }
        }
        vpnManager = null

        // Cancel plugin scope
        pluginScope.cancel()
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // FLUTTER METHOD CHANNEL HANDLER
    // ═══════════════════════════════════════════════════════════════════════════

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Dispatch to handlers
        for (handler in handlers) {
            // Returning true means the handler owns the result, so neither later handlers nor
            // notImplemented are reached.
            if (handler.handle(call.method, call, result)) {
                return
            }
        }
        
        // Unknown method
        result.notImplemented()
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // ACTIVITY RESULT HANDLER
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Handle activity results for VPN permission.
     * Delegates to permission handler.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // permissionHandler is lateinit, so an activity result arriving before onAttachedToEngine
        // throws UninitializedPropertyAccessException.
        return permissionHandler.handleActivityResult(requestCode, resultCode, data)
    }
}
