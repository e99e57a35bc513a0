/*
 * Runs the restore of a history entry's steps on a worker thread and reports the number of
 * documents written through a CompletableFuture. The short start overload restores everything into
 * the same collection and stops on the first error. The long overload carries the conflicts
 * dialog's choices, and start(PendingRestore) holds back a pending action until the tab's content
 * is shown. restore reads the steps from HistoryStorage and hands each one to write, which picks
 * an insert, replace or field update by the step's kind. The UI thread and the worker share the
 * volatile worker, interrupted and waiting fields.
 */
package app.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import app.utils.NamedThread;
import app.utils.UserCanceledException;
import app.utils.connman.Connection;
import t3.capture.ActionType;
import t3.capture.RequestId;
import t3.capture.conversion.converters.StepConverter;
import t3.history.conflicts.ConflictsOperation;
import t3.history.storage.access.store.HistoryStorage;
import t3.utils.connections.CollectionSource;
import t3.utils.swt.SwtUtils;

/**
 * Restores the documents of a collection history entry into the collection, on a thread of its
 * own: documents deleted are inserted again, updated documents are put back (whole, or only the
 * fields the entry saved). One restore runs at a time; it can be interrupted between documents,
 * and what was written stays. A restore whose conflict dialog must wait until the tab is shown
 * counts as running meanwhile.
 */
class PromptContentFactory {

    private final CollectionHistoryTab tab;
    private final CollectionSource connectionSource;
    private final Connection connection;
    private final String database;

    /**
     * The thread of the latest start; isRunning asks whether it is still alive, so a finished
     * thread needs no clearing.
     */
    private volatile Thread worker;
    /**
     * Set by interrupt and cleared by start; the worker checks it before each step, next to the
     * thread's own interrupt flag.
     */
    private volatile boolean interrupted;
    /**
     * True while a pending restore waits for its tab to be shown; it makes isRunning report true
     * and lets the next start go ahead.
     */
    private volatile boolean waiting;

    PromptContentFactory(CollectionHistoryTab tab, CollectionSource connectionSource, Connection connection,
                         String database) {
        this.tab = tab;
        this.connectionSource = connectionSource;
        this.connection = connection;
        this.database = database;
    }

    boolean isRunning() {
        Thread running = worker;
        return waiting || (running != null && running.isAlive());
    }

    void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    /** Stops the running restore after the document being written; a waiting one is dropped. */
    void interrupt() {
        // The flag covers the time before the worker looks at the thread interrupt, and clearing
        // waiting makes runPending drop the pending action.
        interrupted = true;
        waiting = false;
        Thread running = worker;
        if (running != null) {
            running.interrupt();
        }
    }

    /** Restores every document of an entry without conflicts. */
    CompletableFuture<Long> start(RequestId requestId, ActionType actionType) {
        // Target is the same collection, no ids are skipped, nothing is re-created, and the first
        // MongoException stops the restore.
        return start(actionType, requestId, HoverCanvas.Mode.OVERWRITE_ALL, Set.of(), false,
                tab.getCollectionName(), HoverCanvas.OnError.STOP);
    }

    /**
     * Restores an entry with the choices of the conflicts dialog; the future gives the number of
     * documents written.
     */
    CompletableFuture<Long> start(ActionType actionType, RequestId requestId, HoverCanvas.Mode mode,
                                  Set<Object> skipped, boolean recreate, String target, HoverCanvas.OnError policy) {
        CompletableFuture<Long> future = new CompletableFuture<>();
        // A waiting restore does not block: this start goes ahead and ends the wait.
        if (isRunning() && !waiting) {
            future.completeExceptionally(new IllegalStateException("A restore is already running"));
            return future;
        }
        waiting = false;
        interrupted = false;
        String collection = tab.getCollectionName();
        Thread thread = new NamedThread(() -> {
            try {
                // The future completes before the button update is queued to the UI thread,
                // whether restore returned or threw.
                future.complete(restore(collection, actionType, requestId, mode, skipped, recreate, target, policy));
            } catch (Throwable e) {
                future.completeExceptionally(e);
            } finally {
                // Buttons are refreshed on the UI thread, and only if the tab still exists, since
                // the restore can outlive it.
                SwtUtils.runOnUi(() -> {
                    if (!tab.isDisposed()) {
                        tab.updateButtons();
                    }
                });
            }
        }, "Collection history restore");
        worker = thread;
        thread.start();
        return future;
    }

    /**
     * Waits until the tab is shown, then lets the pending restore ask about its conflicts.
     */
    void start(PendingRestore action) {
        // Without a tab item the tab itself is watched; a missing or disposed control ends the
        // wait at once and nothing runs.
        Control content = tab.getTabItem() == null ? tab : tab.getTabItem().getContentArea();
        if (content == null || content.isDisposed()) {
            waiting = false;
            return;
        }
        if (content.isVisible()) {
            SwtUtils.runLater(() -> runPending(action));
            return;
        }
        // The array lets the lambda refer to its own listener. Whichever of Show or Paint comes
        // first fires it, and both registrations are removed, so it fires once.
        Listener[] holder = new Listener[1];
        holder[0] = event -> {
            content.removeListener(SWT.Show, holder[0]);
            content.removeListener(SWT.Paint, holder[0]);
            SwtUtils.runLater(() -> runPending(action));
        };
        content.addListener(SWT.Show, holder[0]);
        content.addListener(SWT.Paint, holder[0]);
    }

    private void runPending(PendingRestore action) {
        // An interrupt or a new start during the wait clears waiting, and then the pending action
        // is dropped here.
        if (!waiting || tab.isDisposed()) {
            return;
        }
        waiting = false;
        action.run();
    }

    private long restore(String collection, ActionType actionType, RequestId requestId, HoverCanvas.Mode mode,
                         Set<Object> skipped, boolean recreate, String target, HoverCanvas.OnError policy)
            throws Exception {
        Connection live = connection;
        // The stored connection is replaced only when a connection source exists and the stored
        // one is missing or closed; the lookup goes by the tab connection's id.
        if (connectionSource != null && (live == null || !live.isConnected())) {
            live = connectionSource.findConnection(tab.getConnection().getId(), true);
        }
        if (live == null) {
            throw new IllegalStateException("The connection of this history is not open");
        }
        HistoryStorage storage = new HistoryStorage(live, database);
        List<Document> steps = storage.readSteps(collection, requestId);
        MongoCollection<Document> source = live.getDatabase(database).getCollection(collection);
        MongoCollection<Document> into = live.getDatabase(database).getCollection(target);
        boolean sameCollection = collection.equals(target);
        // Every mode except SKIP_CONFLICTS overwrites an existing document on an insert step.
        boolean overwrite = mode != HoverCanvas.Mode.SKIP_CONFLICTS;
        Logger.info("Restoring {} documents of {} {}.{} into {} ({})", steps.size(), actionType, database, collection,
                target, mode);

        long written = 0;
        List<String> failures = new ArrayList<>();
        for (Document step : steps) {
            // Checked before each step, so the document being written finishes and everything
            // written so far stays; the message carries that count.
            if (interrupted || Thread.currentThread().isInterrupted()) {
                throw new UserCanceledException("The restore was interrupted after " + written + " documents");
            }
            Object id = step.get(StepConverter.ID);
            if (skipped.contains(id)) {
                continue;
            }
            try {
                if (write(step, source, into, sameCollection, overwrite, recreate)) {
                    written++;
                }
            } catch (MongoException e) {
                if (policy == HoverCanvas.OnError.STOP) {
                    throw new IllegalStateException("Document " + id + " could not be restored: " + e.getMessage(), e);
                }
                failures.add(id + ": " + e.getMessage());
            }
        }
        // With a policy other than STOP, failures are gathered and reported together. The message
        // lists at most ten: 25 failures with 75 written give a header with both counts and the
        // first ten lines.
        if (!failures.isEmpty()) {
            throw new IllegalStateException(failures.size() + " documents could not be restored ("
                    + written + " restored):\n" + String.join("\n", failures.subList(0, Math.min(10, failures.size()))));
        }
        Logger.info("Restored {} documents into {}.{}", written, database, target);
        return written;
    }

    /**
     * Writes one step; false when there was nothing to write (a fields entry whose document is
     * gone and is not re-created).
     */
    private static boolean write(Document step, MongoCollection<Document> source, MongoCollection<Document> into,
                                 boolean sameCollection, boolean overwrite, boolean recreate) {
        Object id = step.get(StepConverter.ID);
        String kind = step.getString(StepConverter.KIND);
        Document before = step.get(StepConverter.BEFORE, Document.class);
        if (!sameCollection) {
            // Into another collection, every step becomes an upsert of the document
            // restoredDocument builds. A fields step needs the current source document for that,
            // and without one the step is not counted.
            Document current = StepConverter.SET_FIELDS.equals(kind) ? source.find(Filters.eq("_id", id)).first() : null;
            if (StepConverter.SET_FIELDS.equals(kind) && current == null) {
                return false;
            }
            into.replaceOne(Filters.eq("_id", id), ConflictsOperation.restoredDocument(step, current),
                    new ReplaceOptions().upsert(true));
            return true;
        }
        if (StepConverter.INSERT.equals(kind)) {
            if (overwrite) {
                into.replaceOne(Filters.eq("_id", id), before, new ReplaceOptions().upsert(true));
            } else {
                // Without overwriting, insertOne fails on an existing _id with a duplicate key
                // error, which goes to the error policy in restore.
                into.insertOne(before);
            }
            return true;
        }
        if (StepConverter.REPLACE.equals(kind)) {
            // Counted when a document matched, or when recreate is on, since the upsert then
            // inserts a missing one.
            return into.replaceOne(Filters.eq("_id", id), before, new ReplaceOptions().upsert(recreate))
                    .getMatchedCount() > 0 || recreate;
        }
        Document set = new Document();
        Document unset = new Document();
        // Each saved path goes to $set when the before document has that key and to $unset
        // otherwise. For example, fields [name, age] with before {name: x} give $set {name: x} and
        // $unset {age: ""}.
        for (String path : step.getList(StepConverter.FIELDS, String.class)) {
            if (before.containsKey(path)) {
                set.append(path, before.get(path));
            } else {
                unset.append(path, "");
            }
        }
        Map<String, Object> update = new HashMap<>();
        if (!set.isEmpty()) {
            update.put("$set", set);
        }
        if (!unset.isEmpty()) {
            update.put("$unset", unset);
        }
        // With no saved fields there is nothing to write and the step is not counted.
        if (update.isEmpty()) {
            return false;
        }
        // A document that is gone is not re-created on this path: no match returns false.
        return into.updateOne(Filters.eq("_id", id), new Document(update)).getMatchedCount() > 0;
    }
}
