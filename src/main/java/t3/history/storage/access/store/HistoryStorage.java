/*
 * Lists, reads and deletes the collection history of one database through a CaptureDatabase made
 * for the given connection and database name. Each entry is a request directory with a stats file,
 * a steps file holding one restore step per line, an after file and a capture description. list
 * builds HistoryEntry rows from the stats and steps files, and the read methods load single files
 * from a request directory. remove and clear delete whole directory trees.
 */
package t3.history.storage.access.store;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import t3.capture.ActionType;
import t3.capture.RequestId;
import t3.capture.storage.model.CaptureStats;
import t3.capture.storage.mongo.database.CaptureDatabase;
import t3.history.storage.entries.HistoryEntry;

/**
 * Reads and removes the collection history stored for one database of a connection: the requests
 * captured before updates and deletes that completed.
 */
public class HistoryStorage {

    private final Connection connection;
    private final String databaseName;
    private final CaptureDatabase database;

    public HistoryStorage(Connection connection, String databaseName) {
        this.connection = connection;
        this.databaseName = databaseName;
        this.database = new CaptureDatabase(connection, databaseName);
    }

    public Connection getConnection() {
        return connection;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * The completed entries of a collection, newest first. A request still being captured, or one
     * whose change has not finished, is not listed.
     */
    public List<HistoryEntry> list(String collection) throws IOException {
        List<HistoryEntry> entries = new ArrayList<>();
        for (Path dir : database.listRequests(collection)) {
            Path stats = dir.resolve(CaptureDatabase.STATS_FILE);
            // An entry counts as complete only when both the stats file and the steps file exist.
            // A directory missing either, such as one still being written, is skipped silently.
            if (!Files.exists(stats) || !Files.exists(dir.resolve(CaptureDatabase.STEPS_FILE))) {
                continue;
            }
            // A directory whose files can't be read or parsed is logged and skipped, so one broken
            // entry never hides the rest of the list. A failure in listRequests itself still
            // propagates.
            try {
                CaptureStats s = CaptureStats.fromDocument(CaptureDatabase.readDocument(stats));
                // The count is the number of non-blank lines in the steps file, one per captured
                // document.
                long count = countLines(dir.resolve(CaptureDatabase.STEPS_FILE));
                entries.add(new HistoryEntry(databaseName, collection, s.getRequestId(), s.getActionType(),
                        s.getTime(), count, CaptureDatabase.sizeOf(dir), s.getStatus()));
            } catch (IOException | RuntimeException e) {
                Logger.warn(e, "Unreadable collection history entry {}", dir);
            }
        }
        // Newest first, with entries that have no time placed last: times 10:00, null, 12:00 sort
        // as 12:00, 10:00, null.
        entries.sort(Comparator.comparing(HistoryEntry::getTime, Comparator.nullsLast(Comparator.reverseOrder())));
        return entries;
    }

    private static long countLines(Path file) throws IOException {
        // Files.lines reads lazily and keeps the file open, so the try-with-resources closes it
        // once the count is taken. Whitespace-only lines are not counted.
        try (var lines = Files.lines(file)) {
            return lines.filter(l -> !l.isBlank()).count();
        }
    }

    /** The restore steps of an entry, one per captured document. */
    public List<Document> readSteps(String collection, RequestId requestId) throws IOException {
        return CaptureDatabase.readLines(database.requestDirectory(collection, requestId).resolve(CaptureDatabase.STEPS_FILE));
    }

    /** The updated documents as they were right after the update; empty for deletes. */
    public List<Document> readAfter(String collection, RequestId requestId) throws IOException {
        return CaptureDatabase.readLines(database.requestDirectory(collection, requestId).resolve(CaptureDatabase.AFTER_FILE));
    }

    /**
     * Uses the same steps-file test as list, so an entry that has steps but no stats still counts
     * as existing here.
     */
    public boolean exists(String collection, RequestId requestId) {
        return Files.exists(database.requestDirectory(collection, requestId).resolve(CaptureDatabase.STEPS_FILE));
    }

    /** The time and action of an entry, from its description. */
    public Document readDescription(String collection, RequestId requestId) throws IOException {
        return CaptureDatabase.readDocument(database.requestDirectory(collection, requestId).resolve(CaptureDatabase.CAPTURE_FILE));
    }

    public void remove(String collection, RequestId requestId) throws IOException {
        // Deletes the request's whole directory, which removes every file of the entry at once.
        CaptureDatabase.deleteTree(database.requestDirectory(collection, requestId));
    }

    public void clear(String collection) throws IOException {
        // Deletes the collection's directory, which removes all of its entries.
        CaptureDatabase.deleteTree(database.collectionDirectory(collection));
    }

    /** The action stored for an entry. */
    public ActionType actionOf(String collection, RequestId requestId) throws IOException {
        Document description = readDescription(collection, requestId);
        // A missing actionType reads as -1 before it is passed to ActionType.from. The Number cast
        // accepts either an int or a long stored value.
        return ActionType.from(((Number) description.get("actionType", -1)).intValue());
    }

    /** When an entry's change ran. */
    public LocalDateTime timeOf(String collection, RequestId requestId) throws IOException {
        // LocalDateTime.parse expects the ISO local date-time format and throws a
        // DateTimeParseException on any other text. A missing time gives null, which parse also
        // rejects with an exception.
        return LocalDateTime.parse(readDescription(collection, requestId).getString("time"));
    }
}
