package connection;

import android.app.PendingIntent;

/**
 * The outcome of a connection attempt: a status code and, where one is offered, the intent that resolves it.
 */
public final class ConnectionFailure {
    public final int statusCode;
    public final PendingIntent resolution;

    public ConnectionFailure(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }
}
