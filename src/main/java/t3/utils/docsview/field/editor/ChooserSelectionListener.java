/*
 * Opens the value chooser for the owner's field type when the "..." button is pressed. Default
 * capture options are used; if no chooser exists for the type nothing happens. The chooser starts
 * from the owner's parsed text value.
 */
package t3.utils.docsview.field.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.capture.CaptureOptions;
import t3.utils.docsview.field.ValueChooser;
import t3.utils.docsview.field.ValueChooserFactory;

class ChooserSelectionListener extends SelectionAdapter {
    final TextFieldChooser owner;

    ChooserSelectionListener(TextFieldChooser textFieldChooser) {
        this.owner = textFieldChooser;
        super();
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        CaptureOptions optionsForFlow = CaptureOptions.createDefaults();
        ValueChooser chooser = ValueChooserFactory.create(owner.fieldType, owner.getShell(), optionsForFlow);
        if (null == chooser) {
            return;
        }

        chooser.setInitialValue(owner.getValue().getValue());

        // Only a return of 0 writes the choice back; any other result leaves the editor unchanged.
        if (0 == chooser.open()) {
            owner.setValue(chooser.getSelectedValue());
        }
    }
}
