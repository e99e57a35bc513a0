/*
 * Notifies the tab through onPageLoaded each time the browser reports a completed load, and
 * ignores intermediate progress updates.
 */
package t3.eldanex.gui.elderex;

import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;

class BrowserProgressListener implements ProgressListener {

    final EldeRexTab page;


    BrowserProgressListener(EldeRexTab page) {
        this.page = page;
    }


    @Override
    public void changed(ProgressEvent event) {
    }


    @Override
    public void completed(ProgressEvent event) {
        page.onPageLoaded("");
    }
}
