/*
 * Holds static one-call wrappers around Android platform APIs. Each wrapper takes the receiver or
 * builder as an argument and makes one fixed call on it. The foreground wrapper always posts its
 * notification under id 4242, so repeated calls reuse that one notification.
 */
package app.vpn;

import android.app.Notification;
import android.graphics.Typeface;
import android.view.SurfaceControl;
import android.view.WindowInsets;

import com.renrolix.mori_vpn_plugin.vpn.RenroLixService;

public final class PlatformBridge {

    public static void showForeground(RenroLixService service, Notification notification) {
        service.startForeground(4242, notification, 1);
    }
    public static WindowInsets.Builder newInsetsBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }
    public static void applySystemFallback(Typeface.CustomFallbackBuilder builder, String fallback) {
        builder.setSystemFallback(fallback);
    }
    public static void setNotOpaque(SurfaceControl.Builder builder) { builder.setOpaque(false); }
}
