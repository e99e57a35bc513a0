/*
 * Keeps the owner panel's section widths in step with its size by calling updateSectionsWidth on
 * every resize event.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

class DocumentsViewHost extends ControlAdapter {

    final ResourceInfoPanel owner;


    DocumentsViewHost(ResourceInfoPanel owner) {
        this.owner = owner;
    }


    @Override
    public void controlResized(ControlEvent e) {
        owner.updateSectionsWidth();
    }
}
