/*
 * Forwards each mouse-up event to its owner's handleMouseUp without passing the event; other mouse
 * events keep MouseAdapter's empty defaults.
 */
package t3.utils.gui.dialogs;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class MouseUpHandler extends MouseAdapter {
    final DialogRunner owner;

    MouseUpHandler(final DialogRunner owner) {
        this.owner = owner;
    }

    @Override
    public void mouseUp(final MouseEvent e) {
        owner.handleMouseUp();
    }
}
