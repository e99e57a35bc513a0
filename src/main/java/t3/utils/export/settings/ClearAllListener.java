/*
 * Menu item handler that empties the dialog's file name field in one step, whatever placeholders
 * or text it held.
 */
package t3.utils.export.settings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The placeholder menu's "Clear all": empties the file name, so units use the source name.
 */
class ClearAllListener extends SelectionAdapter {

    final ExportSettingsDialog dialog;

    ClearAllListener(ExportSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The name is set to empty rather than trimmed part by part.
        dialog.fileNameText.setText("");
    }
}
