/*
 * When the global page size radio becomes selected, disables the dialog's page size field and
 * fills it with the page size from the global preferences.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

import t3.utils.prefs.GlobalPreferences;

/**
 * The "Use global setting" page size radio: the field shows the global page size and is locked.
 */
class UseGlobalPageSizeListener extends SelectionAdapter {
    final ConnectionDialog dialog;

    UseGlobalPageSizeListener(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // SWT also sends a selection event to a radio button when it loses the selection; those
        // events are ignored.
        if (!((Button) e.widget).getSelection()) {
            return;
        }
        dialog.pageSizeText.setEnabled(false);
        dialog.pageSizeText.setText(Integer.toString(GlobalPreferences.getInstance().getPageSize()));
    }
}
