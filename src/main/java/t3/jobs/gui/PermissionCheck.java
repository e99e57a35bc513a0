/*
 * Translates a Permission into an ExecutionType and defers to FreeImporterGate.checkLimit.
 */
package t3.jobs.gui;

import org.eclipse.swt.widgets.Shell;

import t3.tasks.editor.ExecutionType;
import t3.tasks.editor.FreeImporterGate;

/**
 * Checks whether a task with the given number of operations may run.
 */
public final class PermissionCheck {

    private PermissionCheck() {
    }

    public static boolean check(Shell shell, int operations, Permission permission) {
        // Only SCHEDULED_EXECUTION maps to the scheduled type; JOB_EXECUTION and null are both
        // checked as a job execution.
        return FreeImporterGate.checkLimit(shell, operations,
                permission == Permission.SCHEDULED_EXECUTION ? ExecutionType.SCHEDULED_EXECUTION : ExecutionType.JOB_EXECUTION);
    }
}
