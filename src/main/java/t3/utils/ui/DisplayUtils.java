/*
 * Gives background code one way to reach a display's widgets, which only the UI thread may touch.
 * Work from that thread runs at once; work from any other thread is queued through asyncExec, and
 * the caller never waits for it to finish.
 */
package t3.utils.ui;

import org.eclipse.swt.widgets.Display;

/** Runs code on an SWT display's UI thread from any thread. */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Runs the action on the display's UI thread: at once when called on that thread, otherwise queued with
     * {@link Display#asyncExec(Runnable)}. Nothing runs when the display is null or disposed.
     */
    public static void runOn(Display display, Runnable action) {
        if (display == null || display.isDisposed() || action == null) {
            return;
        }
        if (display.getThread() == Thread.currentThread()) {
            action.run();
        } else {
            display.asyncExec(action);
        }
    }
}
