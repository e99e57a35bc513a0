/*
 * Mouse adapter for the preview header's label: a double-click calls expandPreview on the owning
 * QueryHistoryTab.
 */
package t3.utils.bookmarks;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class PreviewLabelExpandListener extends MouseAdapter {

    final QueryHistoryTab owner;

    PreviewLabelExpandListener(QueryHistoryTab owner) {
        this.owner = owner;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        owner.expandPreview();
    }
}
