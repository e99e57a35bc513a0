/*
 * Mouse adapter for the compact preview bar panel: a double-click on it calls collapsePreview on
 * the owning QueryHistoryTab.
 */
package t3.utils.bookmarks;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class PreviewBarCollapseListener extends MouseAdapter {

    final QueryHistoryTab owner;

    PreviewBarCollapseListener(QueryHistoryTab owner) {
        this.owner = owner;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        owner.collapsePreview();
    }
}
