/*
 * Switches the cursor of whatever control it is attached to: the I-beam on enter, and null on
 * exit, which returns the control to its default cursor.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Control;

/**
 * Shows the text cursor over an answer's code, which can be selected and copied, and the arrow again when the
 * mouse leaves it.
 */
class MouseTrackHandler extends MouseTrackAdapter {
    final AiHelperPanel2 panel;

    MouseTrackHandler(AiHelperPanel2 panel) {
        this.panel = panel;
    }

    @Override
    public void mouseEnter(MouseEvent e) {
        // Events can still arrive for a control that has been disposed, so disposed controls are
        // skipped.
        if (e.widget instanceof Control control && !control.isDisposed()) {
            control.setCursor(control.getDisplay().getSystemCursor(SWT.CURSOR_IBEAM));
        }
    }

    @Override
    public void mouseExit(MouseEvent e) {
        if (e.widget instanceof Control control && !control.isDisposed()) {
            control.setCursor(null);
        }
    }
}
