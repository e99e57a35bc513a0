/*
 * Tells FreeImporterGate whether its feature check may be skipped.
 */
package t3.tasks.editor;

/**
 * How a task is started: by hand from its editor or the task list, or by its schedule.
 */
public enum ExecutionType {
    JOB_EXECUTION,
    SCHEDULED_EXECUTION
}
