/*
 * Collects documents into batches of 1000 and writes each batch with one bulk write, whose models
 * and ordering follow the insertion mode. Calls go prepare, then add for each document, then flush
 * once at the end for the last partial batch. Duplicate-key errors are counted as skipped or
 * retried with new ids, depending on the mode; any other error, or any error in ABORT mode, is
 * rethrown. written and skipped keep totals across batches.
 */
package t3.utils.export;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;

import com.mongodb.MongoBulkWriteException;
import com.mongodb.bulk.BulkWriteError;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.WriteModel;

/**
 * Writes imported documents into a collection in batches, the way the import's insertion mode asks
 * for: dropping or clearing the collection first, overwriting or skipping documents whose _id
 * exists, giving documents new ids, or stopping at the first duplicate.
 */
public class DocumentInserter {

    private static final int BATCH = 1000;
    /**
     * The server's error code for a duplicate key.
     */
    private static final int DUPLICATE_KEY = 11000;

    private final MongoCollection<Document> collection;
    private final InsertionMode mode;
    private final List<Document> batch = new ArrayList<>(BATCH);
    private long written;
    private long skipped;

    public DocumentInserter(MongoCollection<Document> collection, InsertionMode mode) {
        this.collection = collection;
        // A null mode means overwriting documents whose _id exists.
        this.mode = mode == null ? InsertionMode.OVERWRITE_EXISTING : mode;
    }

    /** Drops or empties the target when the mode asks for it; called before the first document. */
    public void prepare() {
        if (mode == InsertionMode.DROP_EXISTING_COLLECTION) {
            collection.drop();
        } else if (mode == InsertionMode.CLEAR_EXISTING_COLLECTION) {
            collection.deleteMany(new Document());
        }
    }

    public void add(Document document) {
        batch.add(document);
        if (batch.size() >= BATCH) {
            flush();
        }
    }

    /** Writes the documents still waiting. */
    public void flush() {
        if (batch.isEmpty()) {
            return;
        }
        // The batch is copied and cleared before writing, so a batch whose write fails is not sent
        // again by a later flush.
        List<Document> documents = new ArrayList<>(batch);
        batch.clear();
        List<WriteModel<Document>> writes = new ArrayList<>(documents.size());
        for (Document document : documents) {
            if (mode == InsertionMode.ALWAYS_INSERT_WITH_NEW_ID) {
                // This replaces the _id in the caller's own document object.
                document.put("_id", new ObjectId());
                writes.add(new InsertOneModel<>(document));
            } else if (mode == InsertionMode.OVERWRITE_EXISTING && document.containsKey("_id")) {
                writes.add(new ReplaceOneModel<>(Filters.eq("_id", document.get("_id")), document,
                        new ReplaceOptions().upsert(true)));
            } else {
                writes.add(new InsertOneModel<>(document));
            }
        }
        // Only ABORT writes in order, which stops at the first error. Other modes write unordered,
        // so every document that doesn't clash is written and every clash is reported.
        boolean ordered = mode == InsertionMode.ABORT;
        try {
            collection.bulkWrite(writes, new BulkWriteOptions().ordered(ordered));
            written += documents.size();
        } catch (MongoBulkWriteException e) {
            List<BulkWriteError> errors = e.getWriteErrors();
            boolean onlyDuplicates = errors.stream().allMatch(err -> err.getCode() == DUPLICATE_KEY);
            // A single error that is not a duplicate key rethrows the whole batch's failure.
            if (mode == InsertionMode.ABORT || !onlyDuplicates) {
                throw e;
            }
            // Example: 1000 documents with 3 clashing ids add 997 here. SKIP then adds 3 to
            // skipped, while INSERT_WITH_NEW_ID_ON_CLASH writes the 3 again with fresh ids.
            written += documents.size() - errors.size();
            if (mode == InsertionMode.INSERT_WITH_NEW_ID_ON_CLASH) {
                List<Document> retry = new ArrayList<>();
                for (BulkWriteError error : errors) {
                    // The error index is the position in writes, which matches documents one to
                    // one.
                    Document clash = documents.get(error.getIndex());
                    clash.put("_id", new ObjectId());
                    retry.add(clash);
                }
                collection.insertMany(retry);
                written += retry.size();
            } else {
                skipped += errors.size();
            }
        }
    }

    /** Documents written so far. */
    public long getWritten() {
        return written;
    }

    /** Documents left out because their _id existed (mode SKIP). */
    public long getSkipped() {
        return skipped;
    }
}
