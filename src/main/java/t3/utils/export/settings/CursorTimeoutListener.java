/*
 * Copies the check box's state into the dialog's cursorTimeoutDisabled flag on every click.
 */
package t3.utils.export.settings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Disable cursor timeout" check box.
 */
class CursorTimeoutListener extends SelectionAdapter {

    final ExportSettingsDialog dialog;

    CursorTimeoutListener(ExportSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The flag is read from the box itself, so both checking and unchecking update it.
        dialog.cursorTimeoutDisabled = dialog.cursorTimeoutCheckbox.getSelection();
    }
}
