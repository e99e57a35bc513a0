/*
 * When the browser reports that a page has finished loading, calls closeAllTabs on the Quickstart
 * page it was built with.
 */
package t3.eldanex.gui.quickstart;

import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;

/**
 * Once the Quickstart page is loaded, fills it with the licence, recent connections and
 * achievements.
 */
class PageProgressListener extends ProgressAdapter {

    final QuickstartPage page;

    PageProgressListener(QuickstartPage page) {
        this.page = page;
    }

    @Override
    public void completed(ProgressEvent event) {
        page.closeAllTabs();
    }
}
