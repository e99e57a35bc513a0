/*
 * Runs each copy as a DocsTask whose body is copy. copy opens source and target and reads the
 * source's index definitions. It optionally reads every source document into memory, then drops or
 * clears the target as the item asks. Finally it writes the documents in bulk batches and
 * recreates the indexes. startCopy runs at once, startBlockingCopy wraps its task in a CopyTask,
 * and startCopyAfter first waits for the tasks it is given. write turns each batch into insert or
 * upsert models by insertion mode and decides which bulk-write errors end the copy.
 */
package t3.utils.transfer.copy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoBulkWriteException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.WriteModel;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionManager;
import app.utils.docsview.DocsTask;
import t3.eldanex.gui.CopyItem;
import t3.utils.export.InsertionMode;
import t3.utils.export.TargetAction;
import t3.utils.progress.Progress;
import t3.utils.progress.ProgressFactory;
import t3.utils.tasks.copy.indexes.CopyJob;
import t3.utils.transfer.copy.steps.CopyTask;

/**
 * Starts the document copies of CollectionCopier. A direct copy streams the source into the
 * target; a blocking copy (source and target are the same collection, or the target is replaced)
 * reads the whole source first, and direct copies can be made to wait for such copies.
 */
public class CopyCoordinator {

    /**
     * Documents per bulk write; for example, 2500 documents go out as writes of 1000, 1000 and
     * 500.
     */
    private static final int BATCH = 1000;

    private final ProgressFactory progressFactory;
    private final ConnectionManager connectionManager;
    private final Supplier<Shell> shellSupplier;

    public CopyCoordinator(ProgressFactory progressFactory, ConnectionManager connectionManager, Supplier<Shell> shellSupplier) {
        this.progressFactory = progressFactory;
        this.connectionManager = connectionManager;
        this.shellSupplier = shellSupplier;
    }

    /**
     * A copy can stream straight from source to target when the two are different collections;
     * copying a collection onto itself has to read it completely first.
     */
    public static boolean canCopyDirectly(Connection sourceConnection, String sourceDb, String sourceCollection,
            Connection targetConnection, String targetDb, String targetCollection, InsertionMode insertionMode) {
        // A null connection on either side counts as different, so the copy is direct. Only the
        // same connection id, database and collection give false.
        boolean sameConnection = sourceConnection != null && targetConnection != null
                && Objects.equals(sourceConnection.getId(), targetConnection.getId());
        boolean sameCollection = sameConnection && Objects.equals(sourceDb, targetDb)
                && Objects.equals(sourceCollection, targetCollection);
        return !sameCollection;
    }

    public DocsTask startCopy(Progress parent, CopyItem item) {
        return new DocsTask(taskName(item), task -> copy(task, item, false)).start();
    }

    public CopyTask startBlockingCopy(Progress parent, CopyItem item) {
        return new CopyTask(new DocsTask(taskName(item), task -> copy(task, item, true)).start());
    }

    /**
     * Starts the copy once every earlier blocking copy has ended, whatever their outcome.
     */
    public DocsTask startCopyAfter(Progress parent, CopyItem item, List startedTasks) {
        // The futures are taken now, when the copy is set up, so tasks added to the list later are
        // not waited for. Each element must be a CopyTask or a DocsTask, or the cast fails.
        List<CompletableFuture<Long>> before = new ArrayList<>();
        for (Object started : startedTasks) {
            DocsTask task = started instanceof CopyTask copyTask ? copyTask.getTask() : (DocsTask) started;
            before.add(task.getFuture());
        }
        return new DocsTask(taskName(item), task -> {
            for (CompletableFuture<Long> future : before) {
                try {
                    // join throws CompletionException or CancellationException, both
                    // RuntimeExceptions, so a failed or cancelled predecessor is still waited out
                    // and then ignored.
                    future.join();
                } catch (RuntimeException e) {
                    // An earlier copy failing does not stop this one; its own error is reported there.
                }
            }
            return copy(task, item, false);
        }).start();
    }

    private static String taskName(CopyItem item) {
        return "Copy " + item.getTarget().getName() + " to " + item.getTargetName();
    }

    private long copy(DocsTask task, CopyItem item, boolean readFirst) {
        Connection source = item.getSourceConnection();
        Connection target = item.getTargetConnection();
        String sourceDb = item.getSourceContainer().getName();
        String sourceName = item.getTarget().getName();
        String targetDb = item.getTargetContainer().getName();
        String targetName = item.getTargetName();

        MongoCollection<Document> from = source.getDatabase(sourceDb).getCollection(sourceName);
        MongoCollection<Document> to = target.getDatabase(targetDb).getCollection(targetName);
        // Index definitions are read before the target may be dropped, so a copy onto its own
        // collection still knows them.
        List<Document> indexes = from.listIndexes().into(new ArrayList<>());

        // With readFirst the whole source is in memory before the target is dropped or cleared,
        // which keeps a same-collection copy from emptying its own input.
        List<Document> snapshot = readFirst ? from.find().into(new ArrayList<>()) : null;

        // No mode means OVERWRITE_EXISTING, which write turns into upserts by _id.
        InsertionMode mode = item.getInsertionMode() == null ? InsertionMode.OVERWRITE_EXISTING : item.getInsertionMode();
        if (item.isDropExisting() || item.getTargetAction() == TargetAction.REPLACE_TARGET
                || mode == InsertionMode.DROP_EXISTING_COLLECTION) {
            // Dropping removes the target's indexes too; clearing with deleteMany keeps the
            // collection and its indexes.
            to.drop();
        } else if (mode == InsertionMode.CLEAR_EXISTING_COLLECTION) {
            to.deleteMany(new Document());
        }

        List<Document> batch = new ArrayList<>(BATCH);
        Iterable<Document> documents = snapshot != null ? snapshot : from.find();
        for (Document document : documents) {
            // Cancellation is checked per document. A cancelled copy writes no partial batch and
            // creates no indexes, but still logs and returns the count written so far.
            if (task.isCancelled()) {
                break;
            }
            batch.add(document);
            if (batch.size() == BATCH) {
                write(to, batch, mode, item.isPreserveIds());
                // The processed count grows only after a batch is written, so it never includes
                // unwritten documents.
                task.addProcessed(batch.size());
                batch.clear();
            }
        }
        if (!batch.isEmpty() && !task.isCancelled()) {
            write(to, batch, mode, item.isPreserveIds());
            task.addProcessed(batch.size());
        }

        if (!task.isCancelled()) {
            // Indexes are created after the data, on the target connection, with mode SKIP.
            new CopyJob(target, targetDb, targetName, InsertionMode.SKIP).createIndexes(indexes, true, true);
        }
        Logger.info("Copied {} documents from {}.{} to {}.{}", task.getProcessed(), sourceDb, sourceName, targetDb, targetName);
        return task.getProcessed();
    }

    private static void write(MongoCollection<Document> to, List<Document> batch, InsertionMode mode, boolean preserveIds) {
        List<WriteModel<Document>> writes = new ArrayList<>(batch.size());
        // New ids are used when ids are not preserved or the mode always asks for them. Each copy
        // then gets a fresh ObjectId and is inserted, so _id clashes cannot occur.
        boolean newIds = !preserveIds || mode == InsertionMode.ALWAYS_INSERT_WITH_NEW_ID;
        for (Document document : batch) {
            // Working on a copy keeps the batch's own documents unchanged, so the clash retry
            // below still reads their original content.
            Document copy = new Document(document);
            if (newIds) {
                copy.put("_id", new ObjectId());
                writes.add(new InsertOneModel<>(copy));
            } else if (mode == InsertionMode.OVERWRITE_EXISTING) {
                writes.add(new ReplaceOneModel<>(Filters.eq("_id", copy.get("_id")), copy, new ReplaceOptions().upsert(true)));
            } else {
                writes.add(new InsertOneModel<>(copy));
            }
        }
        // Only ABORT uses an ordered bulk write, which stops at the first error. Other modes let
        // the remaining documents land and report all errors together.
        boolean ordered = mode == InsertionMode.ABORT;
        try {
            to.bulkWrite(writes, new BulkWriteOptions().ordered(ordered));
        } catch (MongoBulkWriteException e) {
            if (mode == InsertionMode.ABORT) {
                throw e;
            }
            if (mode == InsertionMode.INSERT_WITH_NEW_ID_ON_CLASH) {
                // Documents whose _id already existed are inserted again with a fresh one.
                List<Document> retry = new ArrayList<>();
                // A write error's index is its position in writes, which matches the batch because
                // each document gets exactly one model; 11000 is MongoDB's duplicate-key code.
                // Example: if the second of three documents clashes, it is inserted again with a
                // new ObjectId.
                e.getWriteErrors().stream().filter(err -> err.getCode() == 11000)
                        .forEach(err -> retry.add(new Document(batch.get(err.getIndex())).append("_id", new ObjectId())));
                if (!retry.isEmpty()) {
                    to.insertMany(retry);
                }
                // Any error other than a duplicate key still ends the copy, after the duplicates
                // have been retried.
                if (e.getWriteErrors().stream().anyMatch(err -> err.getCode() != 11000)) {
                    throw e;
                }
            } else if (e.getWriteErrors().stream().anyMatch(err -> err.getCode() != 11000)) {
                // SKIP ignores duplicate _ids only.
                throw e;
            }
        }
    }
}
