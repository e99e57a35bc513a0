package app.eldanex.gui;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

/**
 *
 *   Makes the owner's content visible when the control is resized.
 */

class ResizeShowListener extends ControlAdapter {

    final OwnerWindow owner;

    ResizeShowListener(OwnerWindow sl) {
        owner = sl;
    }

    /**
     * Every resize sets the owner's content visible, even if it was hidden since.
     */
    @Override
    public void controlResized(ControlEvent e) {
        owner.content.setVisible(true);
    }
}
