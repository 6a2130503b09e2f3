package launcher;

import android.content.Intent;

/**
 * Whatever can start an activity for a result, such as an activity or a fragment of the caller's.
 */
public interface ActivityLauncher {
    void startActivityForResult(Intent intent, int requestCode);
}
