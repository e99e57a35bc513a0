/*
 * Opens an SWT save dialog with a title, an optional suggested file name and file-type filters,
 * and returns the chosen path. Its package-private applyFilters is also used by the open dialogs,
 * so all of them map FileFilters the same way.
 */
package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import app.utils.FileFilters;

/**
 * Lets the user choose where to save a file; asks before overwriting.
 */
public class SaveFileDialog {

    private final Shell shell;
    private final String title;
    private FileFilters[] filters = {FileFilters.ALL_FILES};
    private String fileName;

    public SaveFileDialog(Shell shell, String title) {
        this.shell = shell;
        this.title = title;
    }

    public SaveFileDialog withFilters(FileFilters... filters) {
        this.filters = filters;
        return this;
    }

    /** The file name the dialog suggests. */
    public SaveFileDialog withFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /** The chosen path, or null when the dialog was cancelled. */
    public String open() {
        FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        dialog.setText(title);
        // Makes the dialog ask for confirmation when the chosen file already exists.
        dialog.setOverwrite(true);
        applyFilters(dialog, filters);
        // Without a name, the dialog's name field keeps whatever SWT starts it with.
        if (fileName != null) {
            dialog.setFileName(fileName);
        }
        return dialog.open();
    }

    static void applyFilters(FileDialog dialog, FileFilters[] filters) {
        // Builds two parallel arrays, so the name at index i describes the extensions at index i,
        // and the filters appear in the order given. An empty filters array gives empty arrays.
        String[] names = new String[filters.length];
        String[] extensions = new String[filters.length];
        for (int i = 0; i < filters.length; i++) {
            names[i] = filters[i].getName();
            extensions[i] = filters[i].getExtensions();
        }
        dialog.setFilterNames(names);
        dialog.setFilterExtensions(extensions);
    }
}
