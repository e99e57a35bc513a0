/*
 * Opens an SWT file dialog for one existing file, sets its title and its file-type filters through
 * the helper in SaveFileDialog, and turns the returned path into a File.
 */
package t3.utils.swt;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import app.utils.FileFilters;

/**
 * Lets the user pick an existing file.
 */
public class OpenFileDialog {

    private final Shell shell;
    private final String title;
    /**
     * Starts with only the all-files filter; withFilters replaces the whole array as given.
     */
    private FileFilters[] filters = {FileFilters.ALL_FILES};

    public OpenFileDialog(Shell shell, String title) {
        this.shell = shell;
        this.title = title;
    }

    public OpenFileDialog withFilters(FileFilters... filters) {
        this.filters = filters;
        return this;
    }

    /** The chosen file, or null when the dialog was cancelled. */
    public File open() {
        FileDialog dialog = new FileDialog(shell, SWT.OPEN);
        dialog.setText(title);
        SaveFileDialog.applyFilters(dialog, filters);
        // SWT returns null when the user cancels, and that becomes a null File.
        String path = dialog.open();
        return path == null ? null : new File(path);
    }
}
