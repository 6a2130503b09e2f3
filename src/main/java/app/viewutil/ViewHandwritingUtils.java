/*
 * Static helpers that build PackageInfoFlags from the fixed values 0 and 4096, and turn off
 * automatic handwriting on a View.
 */
package app.viewutil;

import android.content.pm.PackageManager;
import android.view.View;

public final class ViewHandwritingUtils {
  public static PackageManager.PackageInfoFlags defaultPackageInfoFlags() {
    return PackageManager.PackageInfoFlags.of(0L);
  }

  public static void disableAutoHandwriting(View view) {
    view.setAutoHandwritingEnabled(false);
  }

  public static PackageManager.PackageInfoFlags componentPackageInfoFlags() {
    return PackageManager.PackageInfoFlags.of(4096L);
  }
}
