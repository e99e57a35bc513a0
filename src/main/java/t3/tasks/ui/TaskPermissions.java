/*
 * Maps a PermissionKind to the matching ExecutionType and asks FreeImporterGate.checkLimit,
 * passing the shell and the operation count.
 */
package t3.tasks.ui;

import org.eclipse.swt.widgets.Shell;

import t3.tasks.editor.ExecutionType;
import t3.tasks.editor.FreeImporterGate;

/**
 * Checks whether a task with the given number of operations may run.
 */
public final class TaskPermissions {

    private TaskPermissions() {
    }

    public static boolean check(Shell shell, int operations, PermissionKind kind) {
        // Any kind other than SCHEDULED_EXECUTION, null included, is checked as JOB_EXECUTION.
        return FreeImporterGate.checkLimit(shell, operations,
                kind == PermissionKind.SCHEDULED_EXECUTION ? ExecutionType.SCHEDULED_EXECUTION : ExecutionType.JOB_EXECUTION);
    }
}
