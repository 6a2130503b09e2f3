package app.model;

/**
 * A pending action run on behalf of a {@link ServiceMessenger}; subclasses keep the messenger they act on.
 */
public abstract class BaseTask extends PendingAction {
    public BaseTask(ServiceMessenger messenger) {
    }
}
