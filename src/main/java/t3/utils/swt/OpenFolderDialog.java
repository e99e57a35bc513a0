/*
 * Opens an SWT directory dialog after walking up from the requested start path to the nearest
 * folder that exists, so the dialog opens there.
 */
package t3.utils.swt;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for a folder, starting in a given folder (or the nearest one of its parents that exists).
 */
public class OpenFolderDialog {

    private final Shell shell;
    private final String title;
    private String initialPath;

    public OpenFolderDialog(Shell shell, String title) {
        this.shell = shell;
        this.title = title;
    }

    public OpenFolderDialog setInitialPath(String path) {
        this.initialPath = path;
        return this;
    }

    /** The chosen folder, or null when cancelled. */
    public String open() {
        DirectoryDialog dialog = new DirectoryDialog(shell, SWT.OPEN);
        dialog.setText(title);
        // A null or blank path means no start folder, and the dialog's own default is used.
        File start = initialPath == null || initialPath.isBlank() ? null : new File(initialPath);
        // Climbs through the parents until one is a directory. For /a/b/c.txt where only /a
        // exists, the loop tries /a/b/c.txt, then /a/b, and stops at /a. A relative path with no
        // existing parent ends at null.
        while (start != null && !start.isDirectory()) {
            start = start.getParentFile();
        }
        if (start != null) {
            dialog.setFilterPath(start.getAbsolutePath());
        }
        // The folder path as SWT returns it, or null on cancel.
        return dialog.open();
    }
}
