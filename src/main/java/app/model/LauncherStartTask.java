/*
 * A PendingAction that starts its intent for a result with request code 2 through the held
 * ActivityLauncher. A null intent makes execute do nothing.
 */
package app.model;

import android.content.Intent;

import launcher.ActivityLauncher;

public final class LauncherStartTask extends PendingAction {
    public final Intent intent;
    public final Object launcher;

    public LauncherStartTask(Intent intent, ActivityLauncher launcher) {
        this.intent = intent;
        this.launcher = launcher;
    }

    @Override
    public final void execute() {
        Intent intent = this.intent;
        if (intent != null) {
            ((ActivityLauncher) this.launcher).startActivityForResult(intent, 2);
        }
    }
}
