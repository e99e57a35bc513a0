/*
 * The two ways a task can start, which PermissionCheck maps onto ExecutionType.
 */
package t3.jobs.gui;

/**
 * How a task is started, as the SQL import's permission check names it.
 */
public enum Permission {
    JOB_EXECUTION,
    SCHEDULED_EXECUTION
}
