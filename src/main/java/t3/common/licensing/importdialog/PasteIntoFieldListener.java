/*
 * Handles a paste button by putting the trimmed clipboard text into one text field of the import
 * dialog. Problems are reported in an information box on the field's shell and are not thrown.
 */
package t3.common.licensing.importdialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

import app.utils.Clipboard2;

/**
 * Paste button of one field of the import dialog: replaces the field's text with the clipboard
 * text (trimmed). Without text on the clipboard the field is left as it is and the user is told.
 */
class PasteIntoFieldListener extends SelectionAdapter {
    final LicenseImportDialog dialog;
    final Text field;

    PasteIntoFieldListener(LicenseImportDialog dialog, Text field) {
        this.dialog = dialog;
        this.field = field;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        try {
            // A null result means the clipboard holds no text, and the field then keeps its
            // current content.
            String text = Clipboard2.readText();
            if (null == text)
                MessageDialog.openInformation(field.getShell(), "Information", "The clipboard doesn't contain any text.");
            else
                field.setText(text.trim());
        } catch (Exception e) {
            // Any exception while reading is shown with its message, so it never leaves the SWT
            // selection handler.
            MessageDialog.openInformation(field.getShell(), "Information", "Couldn't read from the clipboard:\n\n" + e.getMessage());
        }
    }
}
