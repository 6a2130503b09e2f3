/*
 * A task base that turns a status code and optional extras into a callback. Subclasses supply
 * isReady and onResult, and execute decides whether a ConnectionFailure is reported.
 */
package app.model;

import android.app.PendingIntent;
import android.os.Bundle;

import connection.ConnectionFailure;

public abstract class ResultTask extends BaseTask {
    public final int statusCode;
    public final Bundle extras;
    public final ServiceMessenger messenger;

    public ResultTask(ServiceMessenger messenger, int statusCode, Bundle extras) {
        super(messenger);
        this.messenger = messenger;
        this.statusCode = statusCode;
        this.extras = extras;
    }

    @Override
    public final void execute() {
        ServiceMessenger messenger = this.messenger;
        // Status 0 does nothing when isReady returns true, and otherwise sets state 1 and reports
        // failure code 8. Any other code sets state 1 and reports that code with the
        // "pendingIntent" extra, or with null when extras are absent.
        if (this.statusCode == 0) {
            if (!isReady()) {
                messenger.setState(1, null);
                onResult(new ConnectionFailure(8, null));
            }
            return;
        }
        messenger.setState(1, null);
        Bundle bundle = this.extras;
        PendingIntent pendingIntent = bundle != null
                ? (PendingIntent) bundle.getParcelable("pendingIntent")
                : null;
        onResult(new ConnectionFailure(this.statusCode, pendingIntent));
    }

    public abstract void onResult(ConnectionFailure connectionFailure);

    public abstract boolean isReady();
}
