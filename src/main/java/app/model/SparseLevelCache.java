/*
 * Holds a SparseIntArray of levels next to the shared ConnectionStatus.INSTANCE, and both are set
 * once in the constructor.
 */
package app.model;

import android.util.SparseIntArray;

import connection.ConnectionStatus;

public final class SparseLevelCache {
    public final ConnectionStatus status;
    public final SparseIntArray levels;

    public SparseLevelCache() {
        ConnectionStatus connectionStatus = ConnectionStatus.INSTANCE;
        this.levels = new SparseIntArray();
        this.status = connectionStatus;
    }
}
