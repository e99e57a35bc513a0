/*
 * Re-lays out the Quickstart page, and all its children, whenever the control this listens to is
 * resized.
 */
package t3.eldanex.gui.quickstart;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

/**
 * Keeps the Quickstart browser as large as its tab when the tab is resized (the Edge browser
 * doesn't always follow the layout on Windows).
 */
class WindowResizeListener extends ControlAdapter {

    final QuickstartPage page;
    final Browser browser;

    WindowResizeListener(QuickstartPage page, Browser browser) {
        this.page = page;
        this.browser = browser;
    }

    @Override
    public void controlResized(ControlEvent e) {
        // Both widgets must still be alive, since resize events can arrive while the page is
        // closing.
        if (!browser.isDisposed() && !page.isDisposed()) {
            page.layout(true, true);
        }
    }
}
