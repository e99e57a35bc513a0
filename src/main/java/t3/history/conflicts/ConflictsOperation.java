/*
 * Runs a restore conflicts check on the background executor and returns a future of the same spec,
 * which by then holds a ConflictSet. check reads the entry's steps and, for an Update, the stored
 * after images keyed by _id, fetches the live documents in batches of 1000 ids and asks conflictOf
 * about each step. Every conflicting step's restored document goes both into the ConflictSet and
 * into the diff row record's rows, which are cleared first. The set is stored without prepare
 * being called, and cancel may be called from any thread.
 */
package t3.history.conflicts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import app.utils.OperationCancelledException;
import t3.capture.ActionType;
import t3.capture.conversion.converters.StepConverter;
import t3.history.ConflictSet;
import t3.history.storage.access.store.HistoryStorage;
import t3.utils.concurrent.AppExecutors;

/**
 * Works out which documents of a history entry changed since it was recorded: after a delete, a
 * document with the same _id that exists again; after an update, a document that is gone or no
 * longer looks as the update left it (for an entry that restores single fields, only those fields
 * count). The documents a restore would write are kept in the diff row's record.
 */
public class ConflictsOperation {

    private static final int BATCH = 1000;

    private final ConflictsSpec spec;
    /**
     * Volatile because cancel runs on a different thread from check; result and worker are read
     * once into locals for the same reason.
     */
    private volatile boolean cancelled;
    private volatile CompletableFuture<ConflictsSpec> result;
    private volatile Future<?> worker;

    public ConflictsOperation(ConflictsSpec spec) {
        this.spec = spec;
    }

    public CompletableFuture<ConflictsSpec> execute() {
        CompletableFuture<ConflictsSpec> future = new CompletableFuture<>();
        // Published before the task is submitted, so a cancel arriving right away can still fail
        // the future.
        result = future;
        worker = AppExecutors.BACKGROUND.submit(() -> {
            try {
                // If cancel already completed the future exceptionally this complete has no
                // effect, so a late result never replaces the cancellation.
                future.complete(check());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    public boolean isRunning() {
        CompletableFuture<ConflictsSpec> future = result;
        return future != null && !future.isDone();
    }

    public boolean isDone() {
        CompletableFuture<ConflictsSpec> future = result;
        // Before execute was called isDone is true while isRunning is false; both read a single
        // snapshot of result.
        return future == null || future.isDone();
    }

    /** Stops the check; its future fails with an OperationCancelledException. */
    public void cancel() {
        cancelled = true;
        CompletableFuture<ConflictsSpec> future = result;
        if (future != null) {
            future.completeExceptionally(new OperationCancelledException("Restore conflicts check cancelled"));
        }
        Future<?> running = worker;
        if (running != null) {
            // cancel(true) interrupts the worker thread, which checkCancelled notices at the next
            // batch.
            running.cancel(true);
        }
    }

    private void checkCancelled() throws OperationCancelledException {
        // Checked once per batch, so a cancel takes effect after at most one further lookup of
        // 1000 ids.
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new OperationCancelledException("Restore conflicts check cancelled");
        }
    }

    private ConflictsSpec check() throws IOException, OperationCancelledException {
        String collection = spec.getCollection();
        HistoryStorage storage = new HistoryStorage(spec.getConnection(), spec.getDatabase());
        List<Document> steps = storage.readSteps(collection, spec.getRequestId());
        Map<Object, Document> after = new HashMap<>();
        // After images are needed only for updates; otherwise the map stays empty and conflictOf
        // sees a null after for every step.
        if (spec.getActionType() == ActionType.Update) {
            for (Document doc : storage.readAfter(collection, spec.getRequestId())) {
                after.put(doc.get("_id"), doc);
            }
        }
        MongoCollection<Document> live = spec.getConnection().getDatabase(spec.getDatabase()).getCollection(collection);
        ConflictSet conflicts = new ConflictSet(spec.getActionType());
        List<Document> rows = spec.getDiffRow().getRecord().getRows();
        // Cleared before the first batch so rows of an earlier run never mix with this one; a run
        // that is cancelled or fails leaves the rows found up to that point.
        rows.clear();

        for (int from = 0; from < steps.size(); from += BATCH) {
            checkCancelled();
            // E.g. 2500 steps give batches 0 to 999, 1000 to 1999 and 2000 to 2499, each looked up
            // with one $in query.
            List<Document> batch = steps.subList(from, Math.min(steps.size(), from + BATCH));
            List<Object> ids = new ArrayList<>();
            for (Document step : batch) {
                ids.add(step.get("_id"));
            }
            Map<Object, Document> current = new HashMap<>();
            // Documents gone from the collection are simply absent from current, which conflictOf
            // then reads as null.
            for (Document doc : live.find(Filters.in("_id", ids))) {
                current.put(doc.get("_id"), doc);
            }
            // Steps are judged in their stored order; a _id appearing in two steps is checked
            // twice against the same live document.
            for (Document step : batch) {
                Object id = step.get("_id");
                Document liveDoc = current.get(id);
                String reason = conflictOf(step, liveDoc, after.get(id));
                if (reason != null) {
                    // liveDoc may be null here, in which case the saved before document is used as
                    // is.
                    Document restored = restoredDocument(step, liveDoc);
                    conflicts.add(new ConflictSet.Item(id, restored, liveDoc, reason));
                    rows.add(restored);
                    if (spec.isVerbose()) {
                        Logger.info("Restore conflict on {}: {}", id, reason);
                    }
                }
            }
        }
        spec.setConflicts(conflicts);
        return spec;
    }

    /**
     * Why restoring the step would overwrite a change made since; null when it would not.
     */
    static String conflictOf(Document step, Document live, Document after) {
        String kind = step.getString(StepConverter.KIND);
        // An insert-kind step conflicts whenever any document holds its _id, whatever its content.
        if (StepConverter.INSERT.equals(kind)) {
            return live == null ? null : "A document with this _id exists in the collection";
        }
        // For every other kind a missing live document is a conflict.
        if (live == null) {
            return "The document was deleted since";
        }
        // Without a recorded after image there is nothing to compare, so there is no conflict.
        if (after == null) {
            return null;
        }
        // Only the listed dotted paths are compared, so changes elsewhere in the document are
        // ignored; a path present on one side and missing on the other counts as changed even when
        // both read as null.
        if (StepConverter.SET_FIELDS.equals(kind)) {
            // E.g. fields price and stock.count with live price 12 and recorded price 10 return
            // "Field 'price' changed since"; the first differing path wins.
            for (String path : step.getList(StepConverter.FIELDS, String.class)) {
                boolean nowHas = StepConverter.hasPath(live, path);
                boolean thenHad = StepConverter.hasPath(after, path);
                if (nowHas != thenHad || !Objects.equals(StepConverter.getPath(live, path), StepConverter.getPath(after, path))) {
                    return "Field '" + path + "' changed since";
                }
            }
            return null;
        }
        // Any other kind compares the whole documents, so a change to any field is a conflict.
        return live.equals(after) ? null : "The document changed since";
    }

    /**
     * The document as a restore leaves it: the saved one, or for a fields entry the current
     * document with the saved fields put back.
     */
    public static Document restoredDocument(Document step, Document live) {
        Document before = step.get(StepConverter.BEFORE, Document.class);
        // A non-fields step, or a fields step whose document is gone, restores the saved before
        // image whole, which is null when the step has no BEFORE.
        if (!StepConverter.SET_FIELDS.equals(step.getString(StepConverter.KIND)) || live == null) {
            return before;
        }
        // Copied through a JSON round trip so the live document passed in stays unchanged.
        Document restored = Document.parse(live.toJson());
        for (String path : step.getList(StepConverter.FIELDS, String.class)) {
            // A path present in before is written back, even with a null value; a path absent from
            // before is removed, bringing back the field's earlier absence.
            setPath(restored, path, before.containsKey(path) ? before.get(path) : null, before.containsKey(path));
        }
        return restored;
    }

    @SuppressWarnings("unchecked")
    private static void setPath(Document document, String path, Object value, boolean present) {
        // Segments are split on dots and a numeric one indexes a list, e.g. items.2.qty walks to
        // the items list, then its element 2, then sets qty there.
        String[] parts = path.split("\\.");
        Object current = document;
        for (int i = 0; i < parts.length - 1; i++) {
            // A missing key, a non-numeric segment on a list, an index past the end or a scalar in
            // the way all give null.
            Object next = current instanceof Map<?, ?> map ? map.get(parts[i])
                    : current instanceof List<?> list && parts[i].chars().allMatch(Character::isDigit)
                            && Integer.parseInt(parts[i]) < list.size() ? list.get(Integer.parseInt(parts[i])) : null;
            // Missing intermediates are created as empty documents only when writing a value under
            // a map; removals and list parents stop instead.
            if (next == null && present && current instanceof Map<?, ?>) {
                next = new Document();
                ((Map<String, Object>) current).put(parts[i], next);
            }
            // Stopping here leaves the document unchanged for this path.
            if (next == null) {
                return;
            }
            current = next;
        }
        String last = parts[parts.length - 1];
        if (current instanceof Map<?, ?>) {
            Map<String, Object> map = (Map<String, Object>) current;
            if (present) {
                map.put(last, value);
            } else {
                map.remove(last);
            }
        } else if (current instanceof List<?> && last.chars().allMatch(Character::isDigit)) {
            List<Object> list = (List<Object>) current;
            int index = Integer.parseInt(last);
            if (present && index < list.size()) {
                list.set(index, value);
            }
        }
    }
}
