/*
 * Forwards a click on the dialog's restore button to restoreServerSettings, which asks for
 * confirmation before clearing the local SSL and SSH settings.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RestoreServerListener extends SelectionAdapter {
    final ConnectionSslSshDialog dialog;

    RestoreServerListener(ConnectionSslSshDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        dialog.restoreServerSettings();
    }
}
