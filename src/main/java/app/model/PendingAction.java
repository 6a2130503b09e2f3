package app.model;

/**
 * An action prepared now and run later through {@link #execute}.
 */
public abstract class PendingAction {
    public abstract void execute();
}
