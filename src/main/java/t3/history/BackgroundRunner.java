/*
 * Wraps a throwing task so that a user cancellation is only logged, while any other exception is
 * logged and shown in an error dialog on the UI thread. The task always runs synchronously on the
 * calling thread; on a UI thread it is wrapped in the busy cursor.
 */
package t3.history;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.custom.BusyIndicator;
import org.pmw.tinylog.Logger;

import app.utils.UserCanceledException;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.SwtUtils;

/**
 * Runs a piece of collection history work that may fail (reading the history store, starting a
 * check or a restore) and shows a failure in an error dialog over the shell. On the UI thread the
 * busy cursor shows while it runs; long work inside hands itself to a future.
 */
public final class BackgroundRunner {

    /** History work that may throw. */
    @FunctionalInterface
    public interface Work {
        void run() throws Exception;
    }

    private BackgroundRunner() {
    }

    public static void run(Work work, Shell shell) {
        Runnable guarded = () -> {
            try {
                work.run();
            } catch (UserCanceledException e) {
                Logger.info("Collection history operation cancelled");
            } catch (Exception e) {
                Logger.error(e, "Collection history operation failed");
                // Posted through runOnUi because the failure may come from a non-UI thread;
                // skipped when the shell is null or was closed meanwhile.
                SwtUtils.runOnUi(() -> {
                    if (shell != null && !shell.isDisposed()) {
                        MessageDialogs.showThrowableDialog(shell, "Error", e);
                    }
                });
            }
        };
        // Display.getCurrent is non-null only on a UI thread; on any other thread the task runs
        // without the busy cursor.
        if (Display.getCurrent() != null) {
            BusyIndicator.showWhile(Display.getCurrent(), guarded);
        } else {
            guarded.run();
        }
    }
}
