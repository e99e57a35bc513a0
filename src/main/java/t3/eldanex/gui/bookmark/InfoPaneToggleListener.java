/*
 * Forwards each selection of the info-pane toolbar button to BookmarkTab.toggleInfoPane, so every
 * click flips the pane's visibility.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class InfoPaneToggleListener extends SelectionAdapter {
    final BookmarkTab bookmarkTab;

    InfoPaneToggleListener(BookmarkTab bookmarkTab) {
        super();
        this.bookmarkTab = bookmarkTab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {

        bookmarkTab.toggleInfoPane();

    }
}
