/*
 * Handler for the add button under the discovered-fields tree; all the work is done in the owner's
 * addSelectedDiscovered.
 */
package t3.utils.gui.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Adds the fields selected in the discovered tree to the chosen list.
 */
class AddSelectedAction extends SelectionAdapter {

    final FieldChooserDialog owner;

    AddSelectedAction(final FieldChooserDialog owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        owner.addSelectedDiscovered();
    }
}
