package services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Starts a service: as a foreground service from Android O, plainly below. */
public final class ServiceIntents {
    private ServiceIntents() {
    }

    public static void start(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
