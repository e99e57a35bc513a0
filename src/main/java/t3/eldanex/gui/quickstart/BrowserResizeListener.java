/*
 * Repaints the browser after each resize of the control it listens to, so stale areas don't
 * remain.
 */
package t3.eldanex.gui.quickstart;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

/**
 * Repaints the Quickstart browser after it was resized, so that no stale area remains on Windows.
 */
class BrowserResizeListener extends ControlAdapter {

    final QuickstartPage page;
    final Browser browser;

    BrowserResizeListener(QuickstartPage page, Browser browser) {
        this.page = page;
        this.browser = browser;
    }

    @Override
    public void controlResized(ControlEvent e) {
        // Skips the redraw when the browser is already disposed, since a resize may still arrive
        // while it is being closed.
        if (!browser.isDisposed()) {
            browser.redraw();
        }
    }
}
