/*
 * Pairs a shell with a way to make progress jobs. The jobs come from the application window's job
 * runner, whatever shell the host holds.
 */
package t3.utils.swt.tabs;

import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import t3.utils.progress.ProgressJob;
import t3.utils.progress.ProgressMode;

/**
 * Where a tab's background work is shown while it runs: a job in the operations list of the tab's window.
 */
public final class ProgressHost {

    private final Shell shell;

    private ProgressHost(Shell shell) {
        this.shell = shell;
    }

    /**
     * The factory wraps the shell without checking it, so the shell may be null.
     */
    public static ProgressHost forShell(Shell shell) {
        return new ProgressHost(shell);
    }

    public Shell getShell() {
        return shell;
    }

    /** Lists a new job whose progress is the share of its child jobs that have ended. */
    public ProgressJob newJob(String title) {
        // The job is only built here; nothing in this method starts it or adds child jobs to it.
        return AppWindow.getInstance().getJobRunner().builder().title(title)
                .mode(ProgressMode.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN).build();
    }
}
