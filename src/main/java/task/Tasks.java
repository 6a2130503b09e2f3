package task;

public final class Tasks {
    /** A unit of work run for its result. */
    public interface Task {
        Object execute();
    }
}
