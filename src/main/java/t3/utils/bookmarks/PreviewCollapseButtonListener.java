/*
 * Selection adapter for the compact bar's tool button: pressing it calls collapsePreview on the
 * owning QueryHistoryTab.
 */
package t3.utils.bookmarks;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PreviewCollapseButtonListener extends SelectionAdapter {

    final QueryHistoryTab owner;

    PreviewCollapseButtonListener(QueryHistoryTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.collapsePreview();
    }
}
