package app.model;

/**
 * Holds the connection state that tasks report through {@link #setState}.
 */
public class ServiceMessenger {
    public int state;
    public Object stateValue;

    public void setState(int state, Object value) {
        this.state = state;
        this.stateValue = value;
    }
}
