/*
 * Menu item handler that appends the date-and-time placeholder to the dialog's file name field,
 * keeping any text already there.
 */
package t3.utils.export.settings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.filename.placeholder.Placeholders;

/**
 * The placeholder menu's "Date and time": inserts the date and time placeholder into the file name.
 */
class DateTimeItemListener extends SelectionAdapter {

    final ExportSettingsDialog dialog;

    DateTimeItemListener(ExportSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Placeholders are appended to the name, and the caret follows them.
        dialog.fileNameText.setText(dialog.fileNameText.getText() + Placeholders.DATETIME);
        // The caret is moved only after setText has replaced the whole text, so it lands after the
        // inserted placeholder.
        dialog.moveCaretToEnd();
    }
}
