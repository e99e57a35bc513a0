/*
 * Selection handler that calls showPreview on its browser each time the button is clicked.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The button on the preview's header: it folds the preview away, leaving the tree the whole
 * height (with the compact preview header below it).
 */
class ExpandPreviewListener extends SelectionAdapter {

    final BookmarkBrowser owner;

    ExpandPreviewListener(BookmarkBrowser owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The details of the event are not read.
        owner.showPreview();
    }
}
