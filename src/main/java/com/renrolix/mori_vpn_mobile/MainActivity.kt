/*
 * Hosts the Flutter UI and attaches four named method channels to the engine's binary messenger
 * once the engine is configured. Three of the channels get fixed handlers. The deeplink channel is
 * kept in methodChannel so that both the launch intent and later intents can push their data URI
 * to Dart as a "handleDeeplink" call. An intent that arrives while methodChannel is still null
 * sends nothing.
 */
package com.renrolix.mori_vpn_mobile

import C.StringFormatCompat
import E.ShareProviderNames
import io.flutter.embedding.android.FlutterActivity
import android.content.Intent
import android.util.Log
import e2.DeviceChannelHandler
import io.flutter.plugin.common.MethodChannel
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    private val TAG = "RenroLixMainActivity"

    val walletChannelName: String
    val deeplinkChannelName: String
    val signingChannelName: String
    val deviceChannelName: String

    /**
     * Set only in configureFlutterEngine; until then the safe calls below do nothing.
     */
    var methodChannel: MethodChannel? = null

    init {
        walletChannelName = "com.renrolix.wallet"
        deeplinkChannelName = "com.renrolix.deeplink"
        signingChannelName = "com.renrolix.signing"
        deviceChannelName = "com.renrolix.device"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // Created before the launch intent is read below, so the initial deeplink can be sent on
        // it in the same call.
        methodChannel = MethodChannel(messenger, deeplinkChannelName)

        val walletChannel = MethodChannel(
            messenger,
            walletChannelName
        )
        walletChannel.setMethodCallHandler(StringFormatCompat())

        val signingChannel = MethodChannel(
            messenger,
            signingChannelName
        )
        signingChannel.setMethodCallHandler(ShareProviderNames(12))

        val deviceChannel = MethodChannel(
            messenger,
            deviceChannelName
        )
        // The activity itself is passed to this handler along with the constant 9.
        val deviceChannelHandler = DeviceChannelHandler(9, this)
        deviceChannel.setMethodCallHandler(deviceChannelHandler)

        try {
            val intent = getIntent()
            if (intent != null) {
                // Only the data URI string is forwarded; an intent without data sends nothing, and
                // any exception is caught so engine setup still completes.
                val data = intent.getDataString()
                if (data != null) {
                    Log.d(TAG, "Initial intent data: $data")

                    val method = "handleDeeplink"
                    // The null result callback means Dart's reply or error is ignored.
                    methodChannel?.invokeMethod(method, data, null)
                }
            }
        } catch (e: Exception) {
        }
    }

    public override fun onDestroy() {
        // Only logs before the default teardown; nothing here stops the VPN service.
        Log.i(TAG, "MainActivity onDestroy - app closing, VPN continues independently")
        super.onDestroy()
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        try {
            val data = intent.getDataString()
            if (data != null) {
                Log.d(TAG, "New intent data: $data")

                val method = "handleDeeplink"
                // Same call and method name as the launch path, so Dart handles launch and later
                // links alike.
                methodChannel?.invokeMethod(method, data, null)
            }
        } catch (e: Exception) {
        }
    }
}
