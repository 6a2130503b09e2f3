package app.job;

/**
 * The priorities a job can run at; PriorityMapping gives each its number.
 */
public enum JobPriority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
