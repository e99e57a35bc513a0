/*
 * Handler for the add button next to the manual entry box; it asks the owner to add the typed
 * field and then empties the box.
 */
package t3.utils.gui.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Adds the field typed in the manual entry box.
 */
class AddManualAction extends SelectionAdapter {

    final FieldChooserDialog owner;

    AddManualAction(final FieldChooserDialog owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        owner.addManualField();
        // The box is cleared after addManualField returns, so it must read the text first, and the
        // box is cleared whether or not a field was added.
        owner.manualFieldText.setText("");
    }
}
