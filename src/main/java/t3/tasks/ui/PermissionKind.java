/*
 * Two ways of starting a task, which TaskPermissions maps one-to-one onto ExecutionType.
 */
package t3.tasks.ui;

/**
 * How a task is started, as the permission check of a task editor names it.
 */
public enum PermissionKind {
    JOB_EXECUTION,
    SCHEDULED_EXECUTION
}
