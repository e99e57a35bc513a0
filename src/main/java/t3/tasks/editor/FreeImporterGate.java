/*
 * Only a run started by hand with at most one operation skips the check. Anything else asks
 * AppRuntime for the Tasks feature.
 */
package t3.tasks.editor;

import org.eclipse.swt.widgets.Shell;

import app.utils.AppRuntime;
import app.utils.Feature;

/**
 * Checks whether a task with the given number of operations may run: running saved or
 * scheduled tasks needs the Tasks feature; a single operation run by hand never does.
 */
public final class FreeImporterGate {

    private FreeImporterGate() {
    }

    /**
     * @return false when the run is refused (the user has been told why)
     */
    public static boolean checkLimit(Shell shell, int operations, ExecutionType type) {
        // For example, a scheduled run of one operation, or a hand run of two operations, still
        // prompts.
        if (type == ExecutionType.JOB_EXECUTION && operations <= 1) {
            return true;
        }
        return AppRuntime.promptForFeature(shell, Feature.TASKS);
    }
}
