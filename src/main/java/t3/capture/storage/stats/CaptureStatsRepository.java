/*
 * Completes a captured request after the change has run. save locates the request's folder from
 * the stats' request id, and acts only when steps.jsonl exists there. A change that modified
 * nothing has its folder deleted; otherwise stats.json is written. For an update, save first reads
 * the captured steps, looks up each step's _id in the live collection and writes the current
 * documents to after.jsonl. stats.json is written last, so an error while saving the updated
 * documents leaves no stats.json.
 */
package t3.capture.storage.stats;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import t3.capture.ActionType;
import t3.capture.storage.model.CaptureStats;
import t3.capture.storage.mongo.database.CaptureDatabase;

/**
 * Stores the outcome of a captured change next to its documents. A change that modified nothing
 * leaves no history entry: its captured documents are removed. After an update, the updated
 * documents are read back from the server and kept too, so a later restore can tell which
 * documents changed again since.
 */
public class CaptureStatsRepository {

    /**
     * Number of ids per $in query. For example, 2,500 steps make three queries of 1,000, 1,000 and
     * 500 ids.
     */
    private static final int BATCH = 1000;

    private final CaptureDatabase database;

    public CaptureStatsRepository(CaptureDatabase database) {
        this.database = database;
    }

    public void save(String collection, CaptureStats stats) throws IOException {
        Path dir = database.requestDirectory(collection, stats.getRequestId());
        Path steps = dir.resolve(CaptureDatabase.STEPS_FILE);
        if (!Files.exists(steps)) {
            // Nothing matched when capturing, or the capture failed: there is no entry to describe.
            Logger.debug("No captured documents for request {}", stats.getRequestId().getNanos());
            return;
        }
        if (CaptureStats.MODIFIED_NOTHING.equals(stats.getStatus())) {
            CaptureDatabase.deleteTree(dir);
            return;
        }
        if (stats.getActionType() == ActionType.Update) {
            saveUpdatedDocuments(collection, dir, CaptureDatabase.readLines(steps));
        }
        CaptureDatabase.writeDocument(dir.resolve(CaptureDatabase.STATS_FILE), stats.toDocument());
    }

    private void saveUpdatedDocuments(String collection, Path dir, List<Document> steps) throws IOException {
        MongoCollection<Document> target = database.getConnection().getDatabase(database.getDatabaseName())
                .getCollection(collection);
        Path temp = dir.resolve(CaptureDatabase.AFTER_FILE + CaptureDatabase.TEMP_SUFFIX);
        try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
            for (int from = 0; from < steps.size(); from += BATCH) {
                List<Object> ids = new ArrayList<>();
                // The subList end is capped at the step count, so the last batch does not run past
                // the list.
                for (Document step : steps.subList(from, Math.min(steps.size(), from + BATCH))) {
                    ids.add(step.get("_id"));
                }
                // Documents deleted since the update are not found, so they are absent from
                // after.jsonl. The order follows the server's answer, not the steps.
                for (Document current : target.find(Filters.in("_id", ids))) {
                    CaptureDatabase.writeLine(out, current);
                }
            }
        }
        // The file takes its final name only after every batch is written, so a failed lookup
        // leaves just the .tmp file.
        Files.move(temp, dir.resolve(CaptureDatabase.AFTER_FILE), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
