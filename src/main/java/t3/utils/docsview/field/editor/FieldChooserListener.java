/*
 * Opens the value chooser for the field type captured at construction when the document field
 * chooser's button is pressed. The chooser starts from the owner's stored value, not from its
 * text; a missing chooser does nothing. Only an open() result of 0 writes the selection back,
 * which also notifies the owner's modify listeners.
 */
package t3.utils.docsview.field.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.capture.CaptureOptions;
import t3.utils.docsview.field.ValueChooser;
import t3.utils.docsview.field.ValueChooserFactory;
import app.utils.document.FieldType;

class FieldChooserListener extends SelectionAdapter {
    final FieldType fieldType;
    final DocumentFieldChooser owner;

    FieldChooserListener(DocumentFieldChooser docValueEditor, FieldType type) {
        this.owner = docValueEditor;
        this.fieldType = type;
        super();
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        CaptureOptions optionsForFlow = CaptureOptions.createDefaults();
        ValueChooser chooser = ValueChooserFactory.create(fieldType, owner.getShell(), optionsForFlow);
        if (null == chooser) {
            return;
        }
        chooser.setInitialValue(owner.getValue().getValue());


        if (0 == chooser.open()) {
            owner.setValue(chooser.getSelectedValue());
        }
    }
}
