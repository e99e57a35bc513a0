/*
 * Listener of the custom page size radio that enables the dialog's page size field and moves focus
 * to it.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * The "Use the following value" page size radio: the page size field becomes editable.
 */
class CustomPageSizeListener extends SelectionAdapter {
    final ConnectionDialog dialog;

    CustomPageSizeListener(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // A radio button also fires Selection when it is turned off, so only the newly selected
        // state acts.
        if (!((Button) e.widget).getSelection()) {
            return;
        }
        dialog.pageSizeText.setEnabled(true);
        dialog.pageSizeText.setFocus();
    }
}
