/*
 * Mouse adapter for the compact preview bar's label: a double-click calls collapsePreview on the
 * owning QueryHistoryTab.
 */
package t3.utils.bookmarks;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class PreviewLabelCollapseListener extends MouseAdapter {

    final QueryHistoryTab owner;

    PreviewLabelCollapseListener(QueryHistoryTab owner) {
        this.owner = owner;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        owner.collapsePreview();
    }
}
