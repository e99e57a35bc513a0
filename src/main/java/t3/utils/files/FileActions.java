/*
 * Static helpers that tie a FileEditor to files: file dialogs, plus reading and writing on named
 * background threads that report back to the editor. The editor's path and linked flag decide
 * whether Save writes in place or asks for a file. lastFolder is shared by all editors, so each
 * dialog starts where the last open or save happened.
 */
package t3.utils.files;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.pmw.tinylog.Logger;

import app.utils.AppRuntime;
import app.utils.FileEditor;
import app.utils.NamedThread;
import app.utils.SearchOptions;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;

/**
 * Load file, Save file and Save file as for editors whose text lives in files: the file dialogs,
 * reading and writing in the background, and the editor's link to its file.
 */
public final class FileActions {

    private static final String ENCODING = "UTF-8";
    /**
     * The two arrays pair by index: each extension pattern goes with its display name.
     */
    private static final String[] FILTER_EXTENSIONS = {"*.sql;*.js;*.txt", "*.*"};
    private static final String[] FILTER_NAMES = {"Query files (*.sql, *.js, *.txt)", "All files (*.*)"};

    /** The folder of the file opened or saved last, where the next dialog starts. */
    private static String lastFolder;

    private FileActions() {
    }

    /** Asks for a file and loads it into the editor. */
    public static void openFile(FileEditor editor) {
        // Stops before the dialog when the editor's feature isn't available.
        if (!AppRuntime.checkAvailable(editor.getShell(), editor.getAppFeature())) {
            return;
        }
        FileDialog dialog = new FileDialog(editor.getShell(), SWT.OPEN);
        dialog.setText("Load File");
        dialog.setFilterExtensions(FILTER_EXTENSIONS);
        dialog.setFilterNames(FILTER_NAMES);
        if (lastFolder != null) {
            dialog.setFilterPath(lastFolder);
        }
        String path = dialog.open();
        if (path == null) {
            return;
        }
        // The folder is remembered as soon as a file is chosen, even if loading it fails.
        lastFolder = new File(path).getParent();
        ClosableTab tabItem = editor instanceof DocumentTab tab ? tab.getTabItem() : null;
        // Only document tabs show a loading indicator; other editors load without one.
        if (tabItem != null) {
            tabItem.startLoading();
        }
        new NamedThread(() -> {
            try {
                // The editor is linked before loading and unlinked again if loading throws, so a
                // failed load leaves no link to the file.
                editor.setFileLinked(true);
                // The opened file is logged only when loading succeeded and the tab has a
                // connection.
                if (editor.loadFileContent(path, ENCODING) && editor instanceof DocumentTab tab && tab.getConnectionId() != null) {
                    editor.logOpenedFile(tab.getConnectionId().toString());
                }
            } catch (Exception e) {
                Logger.warn(e, "Could not load {}", path);
                editor.setFileLinked(false);
                editor.onScriptError("Could not load the file " + path, e);
            } finally {
                if (tabItem != null) {
                    // The indicator is stopped on the UI thread, and only if the tab still exists.
                    editor.getDisplay().asyncExec(() -> {
                        if (!tabItem.isDisposed()) {
                            tabItem.stopLoading();
                        }
                    });
                }
            }
        }, "Load file").start();
    }

    /** Saves to the linked file, or asks for one when there is none. */
    public static void saveFile(FileEditor editor) {
        String path = editor.getFilePath();
        // No path, or a path that is no longer linked, goes through Save As.
        if (path == null || !editor.isFileLinked()) {
            saveFileAs(editor);
            return;
        }
        save(editor, path);
    }

    /** Asks for a file and saves the editor's text to it; the editor then stays linked to it. */
    public static void saveFileAs(FileEditor editor) {
        FileDialog dialog = new FileDialog(editor.getShell(), SWT.SAVE);
        dialog.setText("Save File As");
        dialog.setFilterExtensions(FILTER_EXTENSIONS);
        dialog.setFilterNames(FILTER_NAMES);
        dialog.setOverwrite(true);
        String current = editor.getFilePath();
        // Starts in the current file's folder with its name; otherwise in lastFolder with the
        // editor's name.
        if (current != null) {
            dialog.setFilterPath(new File(current).getParent());
            dialog.setFileName(new File(current).getName());
        } else {
            if (lastFolder != null) {
                dialog.setFilterPath(lastFolder);
            }
            if (editor.getFileName() != null) {
                dialog.setFileName(editor.getFileName());
            }
        }
        String path = dialog.open();
        if (path == null) {
            return;
        }
        // A name without a dot gets .sql, so report becomes report.sql. The dialog's own overwrite
        // prompt only checked report, so replacing report.sql is asked about here.
        if (new File(path).getName().indexOf('.') < 0) {
            path += ".sql";
            if (new File(path).exists() && !MessageDialog.openQuestion(editor.getShell(), "Save File As",
                    new File(path).getName() + " already exists. Do you want to replace it?")) {
                return;
            }
        }
        lastFolder = new File(path).getParent();
        save(editor, path);
    }

    /**
     * Writes on a background thread. The path and link are taken over only when saveFileContent
     * reports success, and the changed flag is cleared on the UI thread.
     */
    private static void save(FileEditor editor, String path) {
        new NamedThread(() -> {
            try {
                if (editor.saveFileContent(path, ENCODING)) {
                    editor.setFileLinked(true);
                    editor.setFilePath(path);
                    editor.getDisplay().syncExec(() -> editor.setTextChanged(false));
                }
            } catch (Exception e) {
                Logger.warn(e, "Could not save {}", path);
                editor.onScriptError("Could not save the file " + path, e);
            }
        }, "Save file").start();
    }

    /**
     * Adds the editor to the summary of unsaved work (asked before the window or its tabs close)
     * when its text has changes that weren't saved.
     */
    public static void search(FileEditor editor, SearchOptions summary) {
        if (summary == null || !editor.isOpen() || !editor.isUnsaved()) {
            return;
        }
        summary.dirty = true;
        summary.count++;
        if (summary.text == null) {
            // Only the first unsaved editor names the summary: its file name, else the tab's
            // display name, else the editor's file name.
            summary.text = editor.getFilePath() != null ? new File(editor.getFilePath()).getName()
                    : (editor instanceof DocumentTab tab ? tab.getDisplayName() : editor.getFileName());
        }
    }
}
