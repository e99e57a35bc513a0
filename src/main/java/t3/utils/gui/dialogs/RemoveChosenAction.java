/*
 * Selection listener that forwards each press of its widget to the dialog's removeSelectedChosen;
 * the dialog it acts on is fixed at construction.
 */
package t3.utils.gui.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Removes the selected fields from the chosen list.
 */
class RemoveChosenAction extends SelectionAdapter {

    final FieldChooserDialog owner;

    RemoveChosenAction(final FieldChooserDialog owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        owner.removeSelectedChosen();
    }
}
