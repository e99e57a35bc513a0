/*
 * Moves the end-of-run report from the worker thread onto the SWT UI thread with asyncExec, so the
 * handler may touch widgets.
 */
package t3.utils.data.preview.runner;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;

/**
 * Hands the end of a preview run to its handler on the UI thread: null when the run succeeded,
 * else what went wrong.
 */
public class PreviewCallback {

    private final Consumer<Throwable> handler;

    public PreviewCallback(Consumer<Throwable> handler) {
        this.handler = handler;
    }

    public void finished(Throwable error) {
        Display display = Display.getDefault();
        // Once the display is gone, the report is dropped, because nothing is left to show it.
        if (display == null || display.isDisposed()) {
            return;
        }
        display.asyncExec(() -> handler.accept(error));
    }
}
