/*
 * Shows the selected operation's output file in the system file manager: selected in Finder on
 * macOS or in Explorer on Windows, and otherwise by opening its folder.
 */
package t3.eldanex.gui.sidebar;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;
import org.pmw.tinylog.Logger;

import app.utils.Platform;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * "Reveal in Finder / Open in File Explorer": shows the file written by the selected operation in
 * the system file manager.
 */
class RevealListener extends SelectionAdapter {

    final OperationsPane owner;

    RevealListener(OperationsPane owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // An operation with no file maps to an empty Optional, so nothing happens.
        owner.getSelectedOperation().map(operation -> operation.getFile()).ifPresent(this::reveal);
    }

    private void reveal(File file) {
        // A file deleted since the operation ran gets a warning instead.
        if (!file.exists()) {
            MessageDialogs.showWarningMessage(owner.getShell(), "File not found",
                    "The file " + file.getAbsolutePath() + " no longer exists.");
            return;
        }
        try {
            if (Platform.isMac()) {
                // open -R reveals the file selected in a Finder window.
                new ProcessBuilder("open", "-R", file.getAbsolutePath()).start();
                return;
            }
            if (Platform.isWindows()) {
                // Explorer takes "/select," and the path as separate arguments and selects the
                // file in its folder.
                new ProcessBuilder("explorer", "/select,", file.getAbsolutePath()).start();
                return;
            }
        } catch (IOException ex) {
            // If the process fails to start, the error is logged and the folder fallback below
            // runs.
            Logger.warn(ex, "Unable to reveal {}", file);
        }
        // Reached on other platforms or after a failed start; a directory is opened itself, and a
        // file through its parent folder.
        File folder = file.isDirectory() ? file : file.getParentFile();
        Program.launch(folder.getAbsolutePath());
    }
}
