/*
 * Wraps document updates and deletes made from a documents view so the affected documents are
 * captured before the change runs and the outcome is recorded after. It also keeps a list of hooks
 * that drop per-account state. Update and delete follow the same order: build a capture request,
 * block on DataCapture.startIfEnabled, run the caller's supplier, then report the result only when
 * something was captured. The reset hooks are static, shared by every caller, and run in
 * registration order on reset.
 */
package t3.history.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

/**
 * Entry point of the collection history. State kept per signed-in account (open history stores,
 * cached entries) registers a reset hook, and is dropped by {@link #reset()} when the account
 * changes or is cleared.
 */
public final class History {

    /**
     * Copy-on-write, so reset iterates a fixed snapshot while hooks are added or removed from
     * other threads or from inside a running hook, without a ConcurrentModificationException.
     */
    private static final List<Runnable> RESET_HOOKS = new CopyOnWriteArrayList<>();

    private History() {
    }

    /**
     * Captures the documents an update is about to change, when the collection history is on for
     * the collection (or the context's capture settings say so).
     *
     * @return a future with the snapshot, empty when nothing was captured
     */
    public static java.util.concurrent.CompletableFuture<java.util.Optional<HistorySnapshot>> captureBefore(
            HistoryEntry entry, java.util.Optional<HistoryContext> context) {
        // Hands only the entry's capture request to DataCapture. An empty capture result stays
        // empty, and a present one is wrapped as a HistorySnapshot.
        return ((java.util.concurrent.CompletableFuture<java.util.Optional<t3.capture.CaptureResult>>)
                t3.capture.DataCapture.startIfEnabled(entry.getRequest(), java.util.Optional.empty()))
                .thenApply(result -> result.map(HistorySnapshot::new));
    }

    /** Records the outcome of an update whose documents were captured before. */
    public static void recordAfter(HistoryEntry entry, HistorySnapshot before,
            com.mongodb.client.result.UpdateResult result) {
        // Uses the request from the entry, so the entry and the snapshot should come from the same
        // captureBefore call.
        t3.capture.DataCapture.onUpdateResult(entry.getRequest(), before.result(), result);
    }

    /**
     * Runs an update of the documents the filter matches, made from a documents view: the documents
     * are captured before when the collection history is on for the collection, and the outcome is
     * recorded after.
     */
    public static com.mongodb.client.result.UpdateResult update(app.utils.connman.Connection connection,
            String database, String collection, org.bson.Document filter, org.bson.Document update,
            java.util.Optional<HistoryContext> context,
            java.util.function.Supplier<com.mongodb.client.result.UpdateResult> run) {
        // The entry always describes a writable update of a single document selected by a query
        // (SomeQuery scope), whatever the filter matches.
        HistoryEntry entry = new HistoryEntryBuilder().connection(connection).database(database).collection(collection)
                .action(t3.capture.ActionType.Update).scope(QueryScope.SomeQuery).filter(filter).update(update)
                .multiUpdate(false).readOnly(false).build();
        // join blocks until the capture finishes, so the documents are read before run changes
        // them. If the capture fails, join throws a CompletionException and the update never runs.
        java.util.Optional<HistorySnapshot> before = captureBefore(entry, context).join();
        com.mongodb.client.result.UpdateResult result = run.get();
        // Nothing is recorded when no snapshot was taken, such as when collection history is off;
        // the result is returned either way.
        before.ifPresent(snapshot -> recordAfter(entry, snapshot, result));
        return result;
    }

    /**
     * Runs a delete of the documents the filter matches, made from a documents view: the documents
     * are captured before when the collection history is on for the collection, and the outcome is
     * recorded after.
     */
    @SuppressWarnings("unchecked")
    public static com.mongodb.client.result.DeleteResult delete(app.utils.connman.Connection connection,
            String database, String collection, org.bson.Document filter, boolean multi,
            java.util.function.Supplier<com.mongodb.client.result.DeleteResult> run) {
        // Unlike update, the multi flag comes from the caller, so a delete may capture every
        // matching document rather than one.
        t3.capture.CaptureRequest request = new t3.capture.CaptureRequestBuilder().withConnection(connection)
                .withDatabaseName(database).withCollectionName(collection).withActionType(t3.capture.ActionType.Delete)
                .withMultiFlag(multi).withReadOnly(false).withQuery(filter).build();
        // Blocks on the capture before run, as update does, so the documents are saved while they
        // still exist.
        java.util.Optional<t3.capture.CaptureResult> before = (java.util.Optional<t3.capture.CaptureResult>)
                t3.capture.DataCapture.startIfEnabled(request, java.util.Optional.empty()).join();
        com.mongodb.client.result.DeleteResult result = run.get();
        before.ifPresent(captured -> t3.capture.DataCapture.onDeleteResult(request, captured, result));
        return result;
    }

    /** Registers state to drop on {@link #reset()}. */
    public static void onReset(Runnable hook) {
        // The same hook added twice runs twice on reset; each removeResetHook call takes out one
        // occurrence.
        RESET_HOOKS.add(hook);
    }

    public static void removeResetHook(Runnable hook) {
        RESET_HOOKS.remove(hook);
    }

    /** Drops the per-account state of the collection history. */
    public static void reset() {
        // Each hook runs on the calling thread in registration order. A RuntimeException from one
        // hook is logged and the remaining hooks still run, but an Error stops the loop.
        for (Runnable hook : RESET_HOOKS) {
            try {
                hook.run();
            } catch (RuntimeException e) {
                Logger.warn(e, "Resetting collection history state failed");
            }
        }
    }
}
