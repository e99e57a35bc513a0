/*
 * Opens a file chooser over all files when the custom-executable picker button is pressed. If a
 * file is chosen, it switches the panel's radio choice from the PATH option to the custom option,
 * writes the file's absolute path into the custom field and focuses it.
 */
package t3.utils.connman.shell;

import java.io.File;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.FileFilters;
import t3.utils.swt.FileChooserDialog;

class ExecutablePickerListener extends SelectionAdapter {
    ExecutablePickerListener(final ShellPreferencesComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {
        final FileChooserDialog chooserDialog
                = new FileChooserDialog(this.owner.getShell(), "Select Executable Path");
        chooserDialog.setFilters( FileFilters.ALL_FILES );

        final File selectedFile = chooserDialog.open();
        // A cancelled dialog returns null, which leaves the current radio choice and path
        // untouched.
        if ( selectedFile == null ) return;

        // In SWT, setting a radio's selection from code does not untick its siblings, so the PATH
        // option is cleared by hand.
        this.owner.pathRadio.setSelection(false);
        this.owner.customRadio.setSelection(true);
        this.owner.customPathText.setText( selectedFile.getAbsolutePath() );
        // Puts the caret after the last character; for example, a 20-character path puts the caret
        // at position 20.
        this.owner.customPathText.setSelection( selectedFile.getAbsolutePath().length() );
        this.owner.customPathText.setFocus();
    }

    final ShellPreferencesComposite owner;
}
