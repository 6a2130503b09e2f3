package app.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class NotificationChannels {
    /**
     * From API 33 a receiver must say whether other apps may reach it; the status broadcasts may
     * come from the V2Ray service's own process, so it is exported.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
