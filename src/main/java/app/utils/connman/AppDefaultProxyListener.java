/*
 * Forwards a selection of the application-default proxy radio to the connection dialog, which
 * works out again which proxy fields to enable; the listener keeps no state besides the dialog.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Application default proxy" radio of the Proxy tab: enables the custom proxy fields only while they apply.
 */
class AppDefaultProxyListener extends SelectionAdapter {
    final ConnectionDialog dialog;

    AppDefaultProxyListener(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The dialog decides which fields apply, and this call only triggers the update.
        dialog.updateProxyControls();
    }
}
