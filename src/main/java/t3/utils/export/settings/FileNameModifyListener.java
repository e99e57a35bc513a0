/*
 * Validates the file name field on every edit and pushes the result into the dialog's state: text
 * colour, tooltip, stored default placeholder and the enabled flag.
 */
package t3.utils.export.settings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * The default file name field: a valid name becomes the default placeholder and enables the
 * dialog; an invalid one is shown in red and disables OK and "Set as default".
 */
class FileNameModifyListener implements ModifyListener {

    final ExportSettingsDialog dialog;

    FileNameModifyListener(ExportSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void modifyText(ModifyEvent e) {
        String text = dialog.fileNameText.getText();
        boolean valid = dialog.isValidFileName(text);
        // Null restores the default foreground and clears the tooltip, so a name that becomes
        // valid again loses the red and the path rules.
        dialog.fileNameText.setForeground(valid ? null : dialog.fileNameText.getDisplay().getSystemColor(SWT.COLOR_RED));
        dialog.fileNameText.setToolTipText(valid ? null : dialog.pathRules);
        if (valid) {
            // An invalid name is never stored, so defaultFilePlaceholder keeps the last valid one.
            dialog.defaultFilePlaceholder = text;
        }
        dialog.enabled = valid;
        // enabled is set first, so updateButtonStates is called with the new value already in
        // place.
        dialog.updateButtonStates();
    }
}
