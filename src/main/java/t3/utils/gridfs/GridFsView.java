/*
 * Defines what a GridFS view exposes to its callers: a disposal check, its SWT Display and Shell,
 * file-list and single-file updates, start and finish notices and progress.
 */
package t3.utils.gridfs;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public interface GridFsView {
    boolean isDisposed();

    Display getDisplay();

    Shell getShell();

    void refresh();

    void showFileList(GridFileListing listOfFiles);

    void onStart();

    void addFile(GridFileInfo file);

    void onFinish();

    void removeFile(GridFileInfo gridClicked);

    void addFile(GridFileInfo result, boolean updateImmediately);

    void setProgress(int progress);
}
