/*
 * Listens to one history radio button. When that button becomes selected, it enables or disables
 * every control in the dialog's record-options area according to the enable flag, then has the
 * dialog check its OK button again. A subclass passes false so that the same logic serves the
 * never-record button.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

import t3.utils.swt.SwtUtils;

/**
 * "Always enable history for this connection": the record options become editable and the OK
 * button is checked again (something must be recorded).
 */
class HistoryEnableListener extends SelectionAdapter {
    final ConnectionDialog dialog;
    final Button button;
    private final boolean enable;

    HistoryEnableListener(ConnectionDialog dialog, Button button) {
        this(dialog, button, true);
    }

    /** enable false: the record options are turned off instead (history never enabled). */
    HistoryEnableListener(ConnectionDialog dialog, Button button, boolean enable) {
        this.dialog = dialog;
        this.button = button;
        this.enable = enable;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Radio buttons also fire when they are deselected; only the newly selected button acts.
        if (!button.getSelection()) {
            return;
        }
        // The options area may not exist or may already be disposed; the OK check still runs.
        if (!SwtUtils.isNullOrDisposed(dialog.historyOptionsArea)) {
            SwtUtils.setEnabledRecursively(dialog.historyOptionsArea, enable);
        }
        dialog.updateOkButton();
    }
}
