package t3.eldanex.mongodb.app;

import org.eclipse.swt.widgets.Display;

/**
 * Entry points into the application's UI thread for code that may run on any thread.
 */
public final class AppMain {

    private AppMain() {
    }

    /** Runs the task on the UI thread and waits for it (at once when already on it). */
    public static void runOnUiThread(Runnable task) {
        Display display = Display.getCurrent();
        if (display != null) {
            task.run();
        } else {
            Display.getDefault().syncExec(task);
        }
    }
}
