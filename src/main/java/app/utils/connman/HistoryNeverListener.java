/*
 * The same listener with enable false, so selecting this button disables the record-options area.
 */
package app.utils.connman;

import org.eclipse.swt.widgets.Button;

/**
 * "Never enable history for this connection": the record options no longer apply.
 */
class HistoryNeverListener extends HistoryEnableListener {

    HistoryNeverListener(ConnectionDialog dialog, Button button) {
        super(dialog, button, false);
    }
}
