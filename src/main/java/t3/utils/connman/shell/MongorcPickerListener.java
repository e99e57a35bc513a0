/*
 * Lets the user pick a mongorc.js file, with the JavaScript filter listed before the all-files
 * one. On a choice it ticks the mongorc checkbox, enables the path field, fills it with the file's
 * absolute path, puts the caret at the end and gives the field focus.
 */
package t3.utils.connman.shell;

import java.io.File;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.FileFilters;
import t3.utils.swt.FileChooserDialog;

class MongorcPickerListener extends SelectionAdapter {
    MongorcPickerListener(final ShellPreferencesComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        final FileChooserDialog chooserDialog = new FileChooserDialog(this.owner.getShell(),
                "Select mongorc.js Path");
        chooserDialog.setFilters(FileFilters.JS_FILES, FileFilters.ALL_FILES);

        final File selectedFile = chooserDialog.open();
        // Returning on cancel leaves the checkbox and the path with their previous values.
        if ( selectedFile == null ) return;

        owner.mongorcCheck.setSelection(true);
        owner.mongorcPathText.setText(selectedFile.getAbsolutePath());
        owner.mongorcPathText.setSelection( selectedFile.getAbsolutePath().length() );
        owner.mongorcPathText.setEnabled( true );
        owner.mongorcCheck.setSelection( true );
        owner.mongorcPathText.setFocus();
    }

    final ShellPreferencesComposite owner;
}
