/*
 * Opens the text of a clicked link with the system's default program, but only while the dialog's
 * shell exists and is not disposed; blank or missing link text does nothing.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

/**
 * The description link below the DNS seedlist server field: opens the linked page in the browser
 * while the dialog is still open.
 */
class ShellDisposeCheck extends SelectionAdapter {
    final ConnectionDialog dialog;

    ShellDisposeCheck(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (dialog.getShell() == null || dialog.getShell().isDisposed()) {
            return;
        }
        if (e.text != null && !e.text.isBlank()) {
            Program.launch(e.text);
        }
    }
}
