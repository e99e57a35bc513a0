/*
 * Selection adapter for the tool button in the preview header: pressing it calls expandPreview on
 * the owning QueryHistoryTab.
 */
package t3.utils.bookmarks;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PreviewExpandButtonListener extends SelectionAdapter {

    final QueryHistoryTab owner;

    PreviewExpandButtonListener(QueryHistoryTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.expandPreview();
    }
}
