package connection;

/**
 * The one shared connection status that level caches refer to.
 */
public final class ConnectionStatus {
    public static final ConnectionStatus INSTANCE = new ConnectionStatus();

    private ConnectionStatus() {
    }
}
