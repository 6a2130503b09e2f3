/*
 * Shows a Quick Settings tile whose active or inactive state follows ConfigUrlHolder.state. A tap
 * while connected asks ReplayFrameCodec to stop, and the app's launch intent opens if that call
 * throws. A tap in any other state opens ConnectActivity, which handles VPN consent and the saved
 * start. The tile redraws after each click and whenever the system starts listening.
 */
package com.jalnozo.v2ray.v2ray.services;

import core.ReplayFrameCodec;

import app.config.ConfigUrlHolder;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class V2rayTileService extends TileService {

    public final void refreshTile() {
        // The tile can be null when the service is not bound, and then nothing is drawn.
        Tile tile = getQsTile();
        if (tile == null) return;
        boolean rayOn = (ConfigUrlHolder.state == ConfigUrlHolder.ConnectionState.V2RAY_CONNECTED);
        String label = "v2mm";

        tile.setLabel(label);

        // Use the app icon for the tile when available
        try {
            int ico = getApplicationInfo().icon;
            // A zero resource id means the app has no icon, so the tile keeps its current icon.
            if (ico != 0) tile.setIcon(Icon.createWithResource(this, ico));
        } catch (Throwable ignored) {}

        tile.setState(rayOn ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }

    @Override
    public final void onClick() {
        super.onClick();
        if (ConfigUrlHolder.state == ConfigUrlHolder.ConnectionState.V2RAY_CONNECTED) {
            // Request stop
            try {
                // If stop throws, the catch opens the app instead. That path returns early and
                // skips refreshTile.
                ReplayFrameCodec.stop(getApplicationContext());
            } catch (Throwable t) {
                // Fallback: open app
                try {
                    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    if (launch != null) {
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pi = PendingIntent.getActivity(this, 0, launch,
                                PendingIntent.FLAG_IMMUTABLE);
                        startActivityAndCollapse(pi);
                        return;
                    }
                } catch (Throwable ignored2) {}
            }
        } else {
            // Start through ConnectActivity, which asks for VPN consent if needed
            Intent connect = new Intent(this, ConnectActivity.class);
            connect.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // A distinct request code of 101 keeps this PendingIntent separate from the
                // request-code-0 launch intent.
                PendingIntent pi = PendingIntent.getActivity(this, 101, connect,
                        PendingIntent.FLAG_IMMUTABLE);
                startActivityAndCollapse(pi);
            } catch (Throwable ignored) {}
        }
        // State is read right after the stop or start request, before that request has finished.
        refreshTile();
    }

    @Override
    public final void onStartListening() {
        super.onStartListening();
        refreshTile();
    }
}
