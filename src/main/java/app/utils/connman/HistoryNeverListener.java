package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

import t3.utils.swt.SwtUtils;

/**
 * "Never enable history for this connection": the record options no longer apply.
 */
class HistoryNeverListener extends SelectionAdapter {
    final ConnectionDialog dialog;
    final Button button;

    HistoryNeverListener(ConnectionDialog dialog, Button button) {
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (!button.getSelection()) {
            return;
        }
        if (!SwtUtils.isNullOrDisposed(dialog.historyOptionsArea)) {
            SwtUtils.setEnabledRecursively(dialog.historyOptionsArea, false);
        }
        dialog.updateOkButton();
    }
}
