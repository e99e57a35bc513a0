/*
 * When automatic clearing is enabled, deletes every regular file under the history folder whose
 * last-modified time is older than the retention period. The period comes from the preference and
 * falls back to 30 days when it is zero or negative. Failures are logged and never thrown, so
 * start can be called unconditionally once loading is done.
 */
package t3.history;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.stream.Stream;

import org.pmw.tinylog.Logger;

import t3.history.storage.local.files.CollectionHistoryFiles;
import t3.utils.settings.AppSettings;

/**
 * Starts collection history once its store is loaded: when automatic clearing is on, history
 * older than the retention period (the setting collectionHistory.retentionDays, 30 days by
 * default) is removed.
 */
public class CollectionHistoryStarter {

    static final String RETENTION_DAYS = "collectionHistory.retentionDays";
    static final int DEFAULT_RETENTION_DAYS = 30;

    public void start() {
        if (!AppSettings.getInstance().isHistoryAutoClearEnabled()) {
            Logger.info("Collection history started");
            return;
        }
        int days = AppSettings.getInstance().prefs().getInt(RETENTION_DAYS);
        // E.g. a setting of 7 gives a cutoff of now minus 7 days, while 0 or -3 give now minus 30
        // days.
        Instant cutoff = Instant.now().minus(Duration.ofDays(days > 0 ? days : DEFAULT_RETENTION_DAYS));
        Path directory = CollectionHistoryFiles.directory;
        // A missing folder means nothing has been stored yet; nothing is logged in that case.
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (Stream<Path> files = Files.walk(directory)) {
            // Age is judged by modification time only, so a file rewritten recently survives
            // however old its content; files in subfolders count too.
            List<Path> old = files.filter(Files::isRegularFile).filter(f -> modifiedBefore(f, cutoff)).toList();
            for (Path file : old) {
                // An IOException while deleting one file ends the loop, and the files after it
                // stay until a later start.
                Files.deleteIfExists(file);
            }
            Logger.info("Collection history started; {} files older than {} removed", old.size(), cutoff);
        } catch (IOException e) {
            Logger.error(e, "Old collection history could not be cleared");
        }
    }

    /**
     * A file whose time cannot be read, for example one removed during the walk, counts as recent
     * and is kept.
     */
    private static boolean modifiedBefore(Path file, Instant cutoff) {
        try {
            FileTime time = Files.getLastModifiedTime(file);
            return time.toInstant().isBefore(cutoff);
        } catch (IOException e) {
            return false;
        }
    }
}
