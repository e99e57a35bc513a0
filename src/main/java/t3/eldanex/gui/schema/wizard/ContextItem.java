/*
 * Radio listener that reads the source button's state once and applies it to the filter box, field
 * tree and source type combo, so the three source inputs switch on and off as a group. It then
 * asks the dialog to reevaluate OK for the newly active mode.
 */
package t3.eldanex.gui.schema.wizard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.gui.HintTextBox;

/**
 * The "Add new field from reschema source" radio: enables the source filter, field tree and type
 * combo while it is selected, and re-checks the OK button.
 */
class ContextItem extends SelectionAdapter {
    final AddFieldDialog dialog;
    final HintTextBox filterInput;

    ContextItem(AddFieldDialog dialog, HintTextBox filterInput) {
        this.dialog = dialog;
        this.filterInput = filterInput;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        final boolean selected = dialog.sourceButton.getSelection();
        filterInput.setEnabled(selected);
        dialog.fieldTree.setEnabled(selected);
        dialog.sourceTypeCombo.setEnabled(selected);
        dialog.updateOkButton();
    }
}
