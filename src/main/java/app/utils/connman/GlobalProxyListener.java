/*
 * Enables the dialog's proxy panel only while its global-proxy check box is cleared; no settings
 * are copied in either direction.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Use global settings" of the IntelliShell tab: the connection's own shell settings are editable
 * only while it is off.
 */
class GlobalProxyListener extends SelectionAdapter {
    final ConnectionDialog dialog;

    GlobalProxyListener(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.proxyPanel.setEnabled(!dialog.useGlobalProxy.getSelection());
    }
}
