/*
 * Treats a double-click as pressing OK by calling the dialog's okPressed, without checking where
 * the click landed.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class DoubleClickOkListener extends MouseAdapter {

    final ButtonDialog dialog;


    DoubleClickOkListener(ButtonDialog dialog) {
        this.dialog = dialog;
    }


    @Override
    public void mouseDoubleClick(MouseEvent e) {
        dialog.okPressed();
    }
}
