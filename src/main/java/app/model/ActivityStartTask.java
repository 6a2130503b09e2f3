/*
 * A PendingAction that, when executed, starts the stored intent for a result with request code 2
 * from the held GoogleApiActivity. A null intent makes execute do nothing.
 */
package app.model;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiActivity;

public final class ActivityStartTask extends PendingAction {
    public final Intent intent;
    public final GoogleApiActivity activity;

    public ActivityStartTask(Intent intent, GoogleApiActivity activity) {
        this.intent = intent;
        this.activity = activity;
    }

    @Override
    public final void execute() {
        Intent intent = this.intent;
        if (intent != null) {
            this.activity.startActivityForResult(intent, 2);
        }
    }
}
