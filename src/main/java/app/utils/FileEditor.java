/*
 * Contract between a text tab and the file actions. The tab exposes its shell and display, the
 * linked path and whether the text is tied to it, an unsaved flag, and methods that load and save
 * the text with a given encoding.
 */
package app.utils;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A tab whose text can be loaded from and saved to a file (SQL tab, scripts). The main menu's Load
 * file / Save file / Save file as and {@link t3.utils.files.FileActions} work through it; loading
 * and saving may run off the UI thread.
 */
public interface FileEditor {

    Shell getShell();

    Display getDisplay();

    /** The path of the linked file; null when the text isn't a file's. */
    String getFilePath();

    void setFilePath(String path);

    /** The file's name, offered as the default name when saving. */
    default String getFileName() {
        // Implementations that keep this default offer no default file name.
        return null;
    }

    /** True while the text is tied to its file, so Save writes there without asking. */
    boolean isFileLinked();

    void setFileLinked(boolean linked);

    /** True when the text has changes that weren't saved. */
    boolean isUnsaved();

    void setTextChanged(boolean changed);

    /** Reports a failed load or save to the user. */
    void onScriptError(String error, Exception e);

    /** False once the editor is closed. */
    boolean isOpen();

    /** Replaces the text with the file's content; false when the editor is already closed. */
    boolean loadFileContent(String path, String encoding) throws Exception;

    /**
     * Like loading and saving, this may throw, so callers must handle a failure to get the text.
     */
    String getTextContent() throws Exception;

    /** Writes the text to the file; false when the editor is already closed. */
    boolean saveFileContent(String path, String encoding) throws Exception;

    /** The feature that must be licensed to work with files in this editor. */
    Feature getAppFeature();

    /** Records that a file was opened in the editor on the given connection. */
    void logOpenedFile(String connectionId);
}
