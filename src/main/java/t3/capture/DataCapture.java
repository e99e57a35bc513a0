/*
 * Decides whether a capture should run for a delete or update request, starts it on its own named
 * thread, and later stores summary statistics about the outcome. startIfEnabled combines
 * connection, collection and capture settings with the request's read-only flag and an optional
 * override, then calls start. start picks a step converter from the action and update type and
 * wraps it in a CaptureTask. Each instance runs at most one capture, because start refuses a
 * second call, and a shutdown hook interrupts the runner. The store methods build a CaptureStats
 * record from capture results and database counts and save it on a background executor.
 */
package t3.capture;

import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.pmw.tinylog.Logger;

import t3.capture.TaskWrapper;
import t3.capture.settings.CaptureSettings;
import t3.capture.storage.mongo.database.CaptureDatabase;
import t3.capture.storage.stats.CaptureStatsRepository;
import app.utils.AppRuntime;
import app.utils.NamedThread;
import t3.utils.concurrent.AppExecutors;

public class DataCapture {

    /**
     * Set once by start; its presence blocks a second start on the same instance and gives the
     * shutdown hook a thread to interrupt.
     */
    private NamedThread runner;

    public CompletableFuture start(CaptureRequest request) {
        // Invalid requests fail here, before the hook is registered or any thread exists.
        if (!request.isCapturing()) {
            return CompletableFuture.failedFuture(
                    new RuntimeException("Capture not started -> execution context is not ready"));
        }

        if (runner != null) {
            throw new RuntimeException("This thread is not supposed to be called several times.");
        }
        // Registered before the thread is created; interruptCapture ignores a null runner, so a
        // hook that fires before the runner exists does nothing.
        AppRuntime.addHighPriorityHook(() -> interruptCapture());

        var requestId = new RequestId();
        var time = LocalDateTime.now();
        var future = new CompletableFuture();
        CaptureTask task;
        // Stamps the id (only if none exists), the start time and the future returned below; the
        // CaptureTask reads these from this same request.
        request = request.withRequestId(requestId)
                .withTime(time)
                .withFuture(future);

        if (request.getActionType() == ActionType.Delete) {
            task = new CaptureTask(request, new t3.capture.conversion.converters.DeleteConverter(request));

        } else if (request.getActionType() == ActionType.Update) {
            // An Update request must carry an update type; a missing one throws here, before any
            // thread starts.
            var optType = (Optional<UpdateType>) request.getUpdateType();
            var type = optType.orElseThrow(() -> new RuntimeException("Missing update type"));

            if (type == UpdateType.FieldRemove) {
                task = new CaptureTask(request, new t3.capture.conversion.converters.FieldRemoveConverter(request));

            } else if (type == UpdateType.FieldUpdate) {
                task = new CaptureTask(request, new t3.capture.conversion.converters.FieldUpdateConverter(request));

            } else if (type == UpdateType.FieldRename) {
                task = new CaptureTask(request, new t3.capture.conversion.converters.FieldRenameConverter(request));

            } else if (type == UpdateType.ArrayFieldInsert) {
                task = new CaptureTask(request, new t3.capture.conversion.converters.ArrayFieldInsertConverter(request));

            } else if (type == UpdateType.ArrayFieldRemove) {
                task = new CaptureTask(request, new t3.capture.conversion.converters.ArrayFieldRemoveConverter(request));

            } else if (type == UpdateType.ArrayFieldRename) {
                task = new CaptureTask(request, new t3.capture.conversion.converters.ArrayFieldRenameConverter(request));

            } else if (type == UpdateType.Some) {
                task = new CaptureTask(request, new t3.capture.conversion.converters.SomeUpdateConverter(request));

            } else if (type == UpdateType.SomeQuery) {
                task = new CaptureTask(request, new t3.capture.conversion.converters.SomeQueryConverter(request));

            } else {
                throw new RuntimeException("Not supported update type: " + type);
            }
        } else {
            throw new RuntimeException("Not supported action type: " + request.getActionType());
        }

        // The thread is started only after a converter was chosen, so an unsupported action or
        // update type throws without leaving a runner behind.
        runner = new NamedThread(task, DataCapture.class.getSimpleName());
        runner.start();

        return future;
    }

    /**
     * The interrupt makes CaptureTask abort at its next check before a batch.
     */
    private void interruptCapture() {
        if (runner != null) {
            runner.interrupt();
        }
    }

    /**
     * Capture runs only when the connection and collection are enabled, capture is configured, and
     * the request is not read-only. The final switch is the override, when both options and its
     * override value are present; otherwise it is whether update or delete capture is enabled for
     * this request's action. For example, with the other checks passing, an Update request with
     * update capture disabled but an override of true is captured. The future yields an empty
     * Optional when nothing runs, and an Optional CaptureResult otherwise; an exceptional
     * completion of start's future becomes an error result.
     */
    public static CompletableFuture startIfEnabled(CaptureRequest request, Optional options) {

        var connection = request.getConnection();
        var databaseName = request.getDatabaseName();
        var collectionName = request.getCollectionName();

        var connectionEnabled = CaptureSettings.isConnectionEnabled(connection);
        var collectionEnabled = CaptureSettings.isCollectionEnabled(connection, databaseName, collectionName);

        var valueFromConfig = CaptureSettings.isCaptureConfigured(connection);
        var valueFromUpdates = CaptureSettings.isUpdateCaptureEnabled(connection) && (request.getActionType() == ActionType.Update);
        var valueFromDeletes = CaptureSettings.isDeleteCaptureEnabled(connection) && (request.getActionType() == ActionType.Delete);
        var readOnly = request.isReadOnly();

        var captureEnabled = connectionEnabled && valueFromConfig && !readOnly && collectionEnabled
                && (Boolean) options.flatMap((Function<CaptureOptions, Optional>) value -> value.getOverrideValue())
                        .orElse(valueFromUpdates || valueFromDeletes);

        if (captureEnabled) {

            var future = ((CompletableFuture<CaptureResult>) new DataCapture()
                    .start(request))
                    .handle((result, throwable) -> {
                        if (throwable == null) {
                            Logger.info("[DATA CAPTURE] Submitted for storing: " + result.getInsertedCount()
                                    + ", processed: " + result.getProcessedCount());
                            return Optional.of(result);
                        } else {
                            Logger.error("[DATA CAPTURE] " + throwable);
                            return Optional.of(new CaptureResult(throwable));
                        }
                    });
            return future;

        } else {
            return CompletableFuture.completedFuture(Optional.empty());
        }
    }

    /**
     * The deleted count serves as the modified count for a delete.
     */
    public static void onDeleteResult(CaptureRequest request, CaptureResult r, DeleteResult deleteResult) {
        storeResult(request, r, deleteResult.getDeletedCount());
    }

    /**
     * The modified count from the UpdateResult is what decides the stored status.
     */
    public static void onUpdateResult(CaptureRequest request, CaptureResult r, UpdateResult updateResult) {
        storeResult(request, r, updateResult.getModifiedCount());
    }

    /**
     * The status is modified_nothing when the database changed no documents, whatever the capture
     * result. It is failure when some documents changed but the capture reported an error, and
     * success otherwise. For example, a count of 3 with an error-free result gives success.
     */
    private static void storeResult(CaptureRequest request, CaptureResult r, long modifiedCount) {
        var connection = request.getConnection();
        var collectionQuery = request.getCollectionName();
        var databaseQuery = request.getDatabaseName();
        var requestId = request.getRequestId();
        var time = request.getTime();
        var actionType = request.getActionType();

        var status = "";
        if (modifiedCount == 0) {
            status = "modified_nothing";

        } else {
            if (r.hasError()) {
                status = "failure";
            } else {
                status = "success";
            }
        }

        var processed = r.getProcessedCount();
        var inserted = r.getSkippedCount();

        // processed is cast to int for CaptureStats, so a count above Integer.MAX_VALUE would wrap
        // to a negative value.
        var stats = new t3.capture.storage.model.CaptureStats(requestId, time, (int) processed,
                inserted, actionType, status);

        // Saving runs on the background executor, so the caller is not blocked; the database
        // handle and repository are created inside the task.
        var future = CompletableFuture.runAsync(TaskWrapper.wrap(() -> {
            var database = new CaptureDatabase(connection, databaseQuery);
            var repo = new CaptureStatsRepository(database);
            repo.save(collectionQuery, stats);
        }), AppExecutors.BACKGROUND);

        // Failures are only logged, through getCause, since an exception from a runAsync task
        // arrives wrapped in a CompletionException.
        future.handle((v, throwable) -> {
            if (throwable != null) {
                Logger.error(throwable.getCause());
            }
            return null;
        });
    }

    /**
     * Stores one combined stats record for a batch of update requests, and stores nothing unless
     * every optional holds a result; an empty list also stores nothing. The id, time, connection
     * and target come from the first request. The modified count is summed over the UpdateResults,
     * and processed and the second count are summed over the capture results. For example,
     * modified counts 0 and 2 give 2, so with no error results the status is success; all zeros
     * give modified_nothing.
     */
    public static void storeBatchResults(List requests,
                                         List optionals,
                                         List nativeResults) {

        var hasAllResults = !optionals.isEmpty()
                && ((List<Optional>) optionals).stream().allMatch(o -> o.isPresent());
        if (!hasAllResults) {
            return;
        }

        var results = ((List<Optional<CaptureResult>>) optionals).stream().map(o -> o.get()).toList();

        var connection = ((CaptureRequest) requests.get(0)).getConnection();
        var collectionQuery = ((CaptureRequest) requests.get(0)).getCollectionName();
        var databaseQuery = ((CaptureRequest) requests.get(0)).getDatabaseName();
        var requestId = ((CaptureRequest) requests.get(0)).getRequestId();
        var time = ((CaptureRequest) requests.get(0)).getTime();
        var actionType = ((CaptureRequest) requests.get(0)).getActionType();

        var modifiedCount = (long) ((List<UpdateResult>) nativeResults).stream()
                .map(r -> r.getModifiedCount())
                .reduce((aLong, aLong2) -> Long.sum(aLong, aLong2))
                .orElse(0l);
        long processed = 0;
        long inserted = 0;

        for (var r : results) {
            processed += r.getProcessedCount();
            inserted += r.getSkippedCount();
        }

        var status = "";
        if (modifiedCount == 0) {
            status = "modified_nothing";

        } else {
            if (!results.stream().anyMatch(r -> r.hasError())) {
                status = "success";
            } else {
                status = "failure";
            }
        }

        var stats = new t3.capture.storage.model.CaptureStats(requestId, time, (int) processed,
                inserted, actionType, status);

        var future = CompletableFuture.runAsync(TaskWrapper.wrap(() -> {
            var database = new CaptureDatabase(connection, databaseQuery);
            var repo = new CaptureStatsRepository(database);
            repo.save(collectionQuery, stats);

        }), AppExecutors.BACKGROUND);

        future.handle((v, throwable) -> {
            if (throwable != null) {
                Logger.error(throwable.getCause());
            }
            return null;
        });
    }
}
