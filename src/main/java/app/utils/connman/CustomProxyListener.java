/*
 * Forwards the custom proxy radio's selection to the dialog, which recomputes the enabled state of
 * the proxy controls from the current radios.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Custom proxy" radio of the Proxy tab: enables the custom proxy fields only while they apply.
 */
class CustomProxyListener extends SelectionAdapter {
    final ConnectionDialog dialog;

    CustomProxyListener(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.updateProxyControls();
    }
}
