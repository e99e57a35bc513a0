/*
 * Handles the licence-key paste button: it reads text from the clipboard into the dialog's key
 * field, and an empty or unreadable clipboard produces an information message instead.
 */
package t3.common.licensing.importdialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import app.utils.Clipboard2;

class PasteClipboardListener extends SelectionAdapter {
    final Composite parent;
    final LicenseImportDialog dialog;

    PasteClipboardListener(LicenseImportDialog dialog, Composite parent) {
        this.dialog = dialog;
        this.parent = parent;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        try {
            // A null result means the clipboard has no text; an exception means it could not be
            // read. The two cases get separate messages.
            String text = Clipboard2.readText();
            if (null == text)
                MessageDialog.openInformation(parent.getShell(), "Information", "The clipboard doesn't contain any text.");
            else
                dialog.licenseKeyField.setText(text);
        } catch (Exception e) {
            MessageDialog.openInformation(parent.getShell(), "Information", "Couldn't read from the clipboard:\n\n" + e.getMessage());
        }
    }
}
