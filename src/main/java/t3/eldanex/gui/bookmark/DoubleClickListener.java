/*
 * Turns any mouse double-click into a call to the owning BookmarkBrowser's showPreview, ignoring
 * the event's button and position.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class DoubleClickListener extends MouseAdapter {

    final BookmarkBrowser owner;

    DoubleClickListener(BookmarkBrowser panel) {
        this.owner = panel;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        owner.showPreview();
    }
}
