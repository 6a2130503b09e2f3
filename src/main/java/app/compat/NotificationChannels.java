package app.compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class NotificationChannels {
    /** The VPN status notification's channel. */
    public static final String VPN_CHANNEL_ID = "mori_vpn";

    /** Nothing to prepare: channels exist from API 26, where the callers begin. */
    public static void prepare() {
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(VPN_CHANNEL_ID, "VPN Status", NotificationManager.IMPORTANCE_LOW);
    }

    /** A quiet status channel: a description, no badge. */
    public static void applyTo(NotificationChannel channel) {
        channel.setDescription("Shows the VPN connection status");
        channel.setShowBadge(false);
    }

    /** No sound or vibration for status changes. */
    public static void configure(NotificationChannel channel) {
        channel.setSound(null, null);
        channel.enableVibration(false);
    }

    /**
     * From API 33 a receiver must say whether other apps may reach it; the status broadcasts come
     * from the app's own V2Ray service, so it is not exported.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
