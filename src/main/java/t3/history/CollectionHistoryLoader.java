/*
 * Creates the history folder and deletes leftover temporary files on a dedicated named thread,
 * reporting through a future. loadAsync returns at once; the future completes normally after the
 * cleanup, or exceptionally with the IOException or RuntimeException that stopped it, which is
 * also logged.
 */
package t3.history;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.pmw.tinylog.Logger;

import app.utils.NamedThread;
import t3.history.storage.local.files.CollectionHistoryFiles;

/**
 * Prepares the collection history store at start, off the UI thread: makes its folder and
 * removes the temporary files an interrupted run left behind.
 */
public class CollectionHistoryLoader {

    /**
     * Any regular file under the history folder, subfolders included, whose name ends in this
     * suffix counts as a leftover.
     */
    static final String TEMP_SUFFIX = ".tmp";

    public CompletableFuture<Void> loadAsync() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        new NamedThread(() -> {
            try {
                load();
                done.complete(null);
            } catch (IOException | RuntimeException e) {
                Logger.error(e, "Collection history could not be loaded");
                done.completeExceptionally(e);
            }
        }, "collection-history-loader").start();
        return done;
    }

    void load() throws IOException {
        // createDirectories also succeeds when the folder already exists, so first and later runs
        // take the same path.
        Path directory = Files.createDirectories(CollectionHistoryFiles.directory);
        List<Path> leftovers;
        long stored;
        // The walk is collected inside try-with-resources so its directory handles are closed
        // before any file is deleted.
        try (Stream<Path> files = Files.walk(directory)) {
            List<Path> all = files.filter(Files::isRegularFile).toList();
            leftovers = all.stream().filter(f -> f.getFileName().toString().endsWith(TEMP_SUFFIX)).toList();
            // Counted before deletion, e.g. 12 regular files of which 2 end in .tmp log 10 stored
            // and 2 removed.
            stored = all.size() - leftovers.size();
        }
        for (Path leftover : leftovers) {
            Files.deleteIfExists(leftover);
        }
        Logger.info("Collection history: {} stored files, {} leftovers removed", stored, leftovers.size());
    }
}
