/*
 * Menu item handler that appends the export source placeholder to the dialog's file name field,
 * after any text or placeholders it already holds.
 */
package t3.utils.export.settings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.filename.placeholder.Placeholders;

/**
 * The placeholder menu's "Export source": inserts the source name placeholder into the file name.
 */
class ExportSourceItemListener extends SelectionAdapter {

    final ExportSettingsDialog dialog;

    ExportSourceItemListener(ExportSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Placeholders are appended to the name, and the caret follows them.
        dialog.fileNameText.setText(dialog.fileNameText.getText() + Placeholders.EXPORT_SOURCE);
        // The caret is placed at the end once the new text is set, so typing continues after the
        // source placeholder.
        dialog.moveCaretToEnd();
    }
}
