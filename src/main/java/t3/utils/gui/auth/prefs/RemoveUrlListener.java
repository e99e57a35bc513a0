/*
 * Button handler that removes the URLs currently selected on the page from its lensToolUrls
 * collection and then refreshes urlTable so the table shows the shorter list.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Remove URL" takes the selected URLs out of the list of remote tools URLs.
 */
class RemoveUrlListener extends SelectionAdapter {

    final AuthManagerPage page;

    RemoveUrlListener(AuthManagerPage page) {
        this.page = page;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        page.lensToolUrls.removeAll(page.getSelectedUrls());
        // The viewer does not track changes made directly to the collection, so without this
        // refresh the removed URLs would stay visible.
        page.urlTable.refresh();
    }
}
