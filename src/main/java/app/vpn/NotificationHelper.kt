/*
 * Registers the notification channel at construction and then builds the ongoing status
 * notification for the tunnel service. Each notification opens the app's launch activity when
 * tapped. Except while connecting or disconnecting, it also carries a Disconnect action that sends
 * a DISCONNECT intent to the service.
 */
package app.vpn

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import app.compat.NotificationChannels
import com.renrolix.mori_vpn_plugin.R
import com.renrolix.mori_vpn_plugin.vpn.RenroLixService

class NotificationHelper(val context: Context) {

    init {
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O, so older versions skip registration and the channel
        // id passed to the builder has no effect there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            NotificationChannels.prepare()
            val channel = NotificationChannels.createChannel()
            NotificationChannels.applyTo(channel)
            NotificationChannels.configure(channel)

            notificationManager.createNotificationChannel(channel)
        }
    }

    fun buildNotification(status: String): Notification {
        // With FLAG_UPDATE_CURRENT, each build refreshes the existing PendingIntent for request
        // code 0 instead of creating a new one, and FLAG_IMMUTABLE keeps receivers from changing
        // it.
        val intent = PendingIntent.getActivity(
            context,
            0,
            context.packageManager.getLaunchIntentForPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val disconnectIntent = Intent(context, RenroLixService::class.java).apply {
            action = "com.renrolix.mori_vpn_plugin.vpn.DISCONNECT"
        }
        // Request code 1 keeps the service PendingIntent separate from the content intent's code
        // 0.
        val disconnectPendingIntent = PendingIntent.getService(
            context,
            1,
            disconnectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Posts to channel id mori_vpn, which must already exist on Android O and later for the
        // notification to appear.
        return NotificationCompat.Builder(context, "mori_vpn").apply {
            setSmallIcon(R.drawable.ic_vpn_notification)
            setContentTitle("Example Tunnel")
            setContentText(status)
            setContentIntent(intent)
            // Ongoing, so the user can't swipe the notification away while the tunnel runs.
            setOngoing(true)
            setPriority(NotificationCompat.PRIORITY_DEFAULT)

            // The Disconnecting check is needed because contains is case-sensitive and
            // "Disconnecting" holds only lowercase "connecting". A status of "Connected" still
            // gets the action.
            if (!status.contains("Connecting") && !status.contains("Disconnecting")) {
                addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "Disconnect",
                    disconnectPendingIntent,
                )
            }
        }.build()
    }
}
