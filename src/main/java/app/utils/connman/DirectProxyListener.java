/*
 * Forwards the direct proxy radio's selection to the dialog. Whichever radio changes state, the
 * proxy controls are recomputed in one place, updateProxyControls.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Direct/No proxy" radio of the Proxy tab: enables the custom proxy fields only while they apply.
 */
class DirectProxyListener extends SelectionAdapter {
    final ConnectionDialog dialog;

    DirectProxyListener(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.updateProxyControls();
    }
}
