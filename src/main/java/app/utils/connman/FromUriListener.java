/*
 * When the button is selected, opens an input dialog for a MongoDB connection string and hands the
 * accepted text to the dialog's importUri. The validator keeps OK disabled until the stripped text
 * starts with one of the two schemes.
 */
package app.utils.connman;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "From URI..." of the Server tab: asks for a connection string and fills the dialog from it.
 */
class FromUriListener extends SelectionAdapter {
    final ConnectionDialog dialog;

    FromUriListener(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        InputDialog input = new InputDialog(dialog.getShell(), "From URI",
                "Paste the connection string (mongodb:// or mongodb+srv://):", "",
                text -> text.strip().startsWith("mongodb://") || text.strip().startsWith("mongodb+srv://")
                        ? null : "The URI must start with mongodb:// or mongodb+srv://");
        if (input.open() == Window.OK) {
            // The value is passed as typed, including any surrounding whitespace the validator
            // ignored.
            dialog.importUri(input.getValue(), true);
        }
    }
}
