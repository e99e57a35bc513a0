/*
 * Hides the owning BookmarkBrowser's preview whenever a double click reaches the control it
 * listens on.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class DoubleClickAdapter extends MouseAdapter {

    final BookmarkBrowser owner;

    DoubleClickAdapter(BookmarkBrowser owner) {
        this.owner = owner;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        owner.hidePreview();
    }
}
