package C0

import app.vpn2.VpnStatusStreamHandler

/** Posts a status event to the event channel's current listener, if any. */
class StatusPoster(private val kind: Int, private val status: String) : Runnable {
    override fun run() {
        VpnStatusStreamHandler.eventSink?.success(mapOf("type" to "status", "status" to status))
    }
}
