/*
 * Shows an SWT file dialog for opening files, in single or multiple selection, built by one shared
 * helper that sets the title and the file-type filters. The filters stay on the object between
 * calls, so setFilters must be called before open or selectFiles to take effect.
 */
package t3.utils.swt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import app.utils.FileFilters;

/**
 * Lets the user pick one existing file, or several at once.
 */
public class FileChooserDialog {

    private final Shell shell;
    private final String title;
    /**
     * Starts with a single all-files filter, so the dialog always offers at least one type.
     */
    private FileFilters[] filters = {FileFilters.ALL_FILES};

    public FileChooserDialog(Shell shell, String title) {
        this.shell = shell;
        this.title = title;
    }

    /** The file types offered, the first one selected. */
    public FileChooserDialog setFilters(FileFilters... filters) {
        // A null or empty argument falls back to the all-files filter, so applyFilters never gets
        // an empty array.
        this.filters = filters == null || filters.length == 0 ? new FileFilters[]{FileFilters.ALL_FILES} : filters;
        return this;
    }

    /** The chosen file, or null when the dialog was cancelled. */
    public File open() {
        FileDialog dialog = create(SWT.OPEN);
        String path = dialog.open();
        return path == null ? null : new File(path);
    }

    /** The chosen files; empty when the dialog was cancelled. */
    public List<File> selectFiles() {
        FileDialog dialog = create(SWT.OPEN | SWT.MULTI);
        List<File> files = new ArrayList<>();
        if (dialog.open() != null) {
            // getFileNames gives bare names; each is joined to the folder from getFilterPath, e.g.
            // folder /tmp and name a.txt give /tmp/a.txt.
            for (String name : dialog.getFileNames()) {
                files.add(new File(dialog.getFilterPath(), name));
            }
        }
        return files;
    }

    private FileDialog create(int style) {
        FileDialog dialog = new FileDialog(shell, style);
        dialog.setText(title);
        // Reuses the package-private helper of SaveFileDialog, so every dialog maps filters to
        // names and extensions the same way.
        SaveFileDialog.applyFilters(dialog, filters);
        return dialog;
    }
}
