/*
 * Lists the files of the roaming settings folder that a subclass's name test accepts, and can
 * report or delete them. The folder is scanned anew on every call to files and nothing is cached,
 * so hasConnectionFiles and deleteConnectionFiles always see the current contents.
 */
package t3.utils.connman.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.pmw.tinylog.Logger;

import app.utils.AppDirectories;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.ShellProvider;

/**
 * Connection files of older versions in the roaming settings folder, matched by name. They are
 * read by older versions only; the program deletes them when the stored secrets move to a
 * cryptographic key store, which older versions can't read.
 */
abstract class LegacyConnectionFiles {

    private final ShellProvider shellProvider;

    LegacyConnectionFiles(ShellProvider shellProvider) {
        this.shellProvider = shellProvider;
    }

    /** Whether a file of the roaming folder is one of these legacy files. */
    abstract boolean matches(String fileName);

    /**
     * Returns a new list. It is empty when the roaming folder is unknown or not a directory, or
     * when listing fails. Only the folder's own regular files are considered, because Files.list
     * does not descend into subfolders.
     */
    List<Path> files() {
        List<Path> result = new ArrayList<>();
        Path folder = AppDirectories.getRoamingDir();
        if (folder == null || !Files.isDirectory(folder)) {
            return result;
        }
        try (Stream<Path> list = Files.list(folder)) {
            list.filter(Files::isRegularFile).filter(p -> matches(p.getFileName().toString())).forEach(result::add);
        } catch (IOException e) {
            Logger.error(e, "Could not list {}", folder);
        }
        return result;
    }

    public boolean hasConnectionFiles() {
        return !files().isEmpty();
    }

    /** Deletes the files; a file that can't be deleted is reported to the user. */
    public void deleteConnectionFiles() {
        for (Path file : files()) {
            // A failure on one file is reported and the loop goes on with the rest. Each file that
            // stays behind therefore gets its own log entry and, when there is a shell provider,
            // its own dialog.
            try {
                Files.delete(file);
                Logger.info("Deleted old connection file {}", file);
            } catch (IOException e) {
                Logger.error(e, "Could not delete {}", file);
                if (shellProvider != null) {
                    MessageDialogs.showErrorWithThrowable(shellProvider.getShell(), "Delete Old Connection Files",
                            "Could not delete " + file + ".", e);
                }
            }
        }
    }
}
