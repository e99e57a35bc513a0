/*
 * Tracks one preview conversion so the UI can cancel it and learn how it ended. cancelled is
 * volatile because the worker calls finished while the UI thread may call cancel.
 */
package t3.utils.convert.document.task;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;

/**
 * A running preview conversion: can be cancelled, and hands its end (null, or what went wrong) to
 * the handler on the UI thread unless it was cancelled.
 */
public class ConversionTask {

    private final Consumer<Throwable> handler;
    private volatile boolean cancelled;

    public ConversionTask(Consumer<Throwable> handler) {
        this.handler = handler;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    void finished(Throwable error) {
        if (cancelled) {
            return;
        }
        Display display = Display.getDefault();
        if (display != null && !display.isDisposed()) {
            display.asyncExec(() -> {
                // Checked again on the UI thread, because cancel may come after the task was
                // queued. When the display is disposed, the handler is never called.
                if (!cancelled) {
                    handler.accept(error);
                }
            });
        }
    }
}
