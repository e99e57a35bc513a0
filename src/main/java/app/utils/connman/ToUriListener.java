/*
 * Opens a To URI dialog for the connection string of the settings in the connection dialog. The
 * fields are collected and a config is built first; if that throws, the error is shown and no
 * dialog opens.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "To URI..." of the Server tab: shows the connection string of the settings currently in the
 * dialog (after checking them).
 */
class ToUriListener extends SelectionAdapter {
    final ConnectionDialog dialog;

    ToUriListener(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        ConnectionConfig connection;
        try {
            dialog.collectFields();
            connection = dialog.buildConnection();
        } catch (Exception error) {
            dialog.showError(error);
            return;
        }
        ExportUriDialog uriDialog = new ExportUriDialog(dialog.getShell(), true);
        uriDialog.setItem(connection);
        uriDialog.setTitle("To URI");
        uriDialog.open();
    }
}
