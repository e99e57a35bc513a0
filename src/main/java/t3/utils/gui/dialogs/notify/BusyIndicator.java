/*
 * Turns the wait cursor on or off for all open windows, and may be called from any thread.
 * setVisible records the wanted state at once and posts the cursor change to the UI thread; hiding
 * is held back by the fade-out time. apply always acts on the state current when it runs, not the
 * state asked for by the call that posted it.
 */
package t3.utils.gui.dialogs.notify;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows that the program is busy starting: the open windows get the wait cursor until the
 * indicator is hidden again; hiding takes effect after the fade-out delay.
 */
public final class BusyIndicator {

    public static final BusyIndicator instance = new BusyIndicator();

    /**
     * Read by apply when it runs, so the latest setVisible wins. If the indicator is hidden and
     * then shown again within the fade-out, the delayed apply sees true and the wait cursor stays.
     */
    private volatile boolean visible;
    private volatile int fadeOutMs;

    private BusyIndicator() {
    }

    /**
     * Shows or hides the indicator; may be called from any thread.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        Display display = Display.getDefault();
        if (display.isDisposed()) {
            return;
        }
        if (visible) {
            display.asyncExec(this::apply);
        } else {
            // Taken now, so changing the fade-out after this call does not affect a hide that is
            // already pending. timerExec is scheduled from inside asyncExec because SWT allows it
            // only on the UI thread.
            int delay = fadeOutMs;
            display.asyncExec(() -> {
                if (delay > 0) {
                    display.timerExec(delay, this::apply);
                } else {
                    apply();
                }
            });
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * How long, in milliseconds, the indicator stays after it is hidden.
     */
    public void setFadeOutMs(int fadeOutMs) {
        // Negative values count as zero, so for example -5 hides on the next UI cycle.
        this.fadeOutMs = Math.max(0, fadeOutMs);
    }

    private void apply() {
        Display display = Display.getDefault();
        if (display.isDisposed()) {
            return;
        }
        Cursor cursor = visible ? display.getSystemCursor(SWT.CURSOR_APPSTARTING) : null;
        // Only shells open at this moment are changed; a null cursor restores each shell's default
        // cursor.
        for (Shell shell : display.getShells()) {
            if (!shell.isDisposed()) {
                shell.setCursor(cursor);
            }
        }
    }
}
