/*
 * Resolves the history folder once, when the class loads, and exposes it as a constant.
 */
package t3.history.storage.local.files;

import java.nio.file.Path;
import java.nio.file.Paths;

import app.utils.AppDirectories;

/**
 * Where collection history is stored: the folder collection-history in the app data folder.
 */
public final class CollectionHistoryFiles {

    static final String FOLDER = "collection-history";

    public static final Path directory = resolveDirectory();

    private CollectionHistoryFiles() {
    }

    private static Path resolveDirectory() {
        Path appData = AppDirectories.getAppDataDir();
        // When the app data folder is unknown, falls back to a folder named appDirName in the
        // user's home directory, then adds collection-history in either case.
        return (appData != null ? appData : Paths.get(System.getProperty("user.home"), AppDirectories.appDirName))
                .resolve(FOLDER);
    }
}
