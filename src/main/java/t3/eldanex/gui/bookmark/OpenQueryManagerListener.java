/*
 * On a click, opens an AccessControlDialog for the owner panel's current folder, and does nothing
 * when no folder is current.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.sharing.folders.dialogs.AccessControlDialog;

class OpenQueryManagerListener extends SelectionAdapter {


    final ResourceInfoPanel owner;


    OpenQueryManagerListener(ResourceInfoPanel owner) {

        this.owner = owner;
    }


    @Override
    public void widgetSelected(SelectionEvent e) {

        if (owner.currentFolder != null) {

            AccessControlDialog dialog = new AccessControlDialog(owner.currentFolder);
            // The dialog's return value is not used.
            dialog.open();
        }
    }
}
