/*
 * Holds the current event sink and last known status in shared static fields, and sends that
 * status to each new listener as soon as it subscribes.
 */
package app.vpn2

import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler

class VpnStatusStreamHandler : StreamHandler {

    companion object {
        @Volatile @JvmStatic
        var eventSink: EventSink? = null

        @Volatile @JvmStatic
        var currentStatus: String = "disconnected"  // 默认状态
    }

    override fun onListen(arguments: Any?, events: EventSink) {
        eventSink = events
        
        // ✅ 关键：立即推送当前状态
        events.success(mapOf(
            "type" to "status",
            "status" to currentStatus
        ))
    }

    override fun onCancel(arguments: Any?) {
        // Only the sink is cleared; currentStatus keeps its value for the next listener.
        eventSink = null
    }
}
