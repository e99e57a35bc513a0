/*
 * Writes the steps of one captured request to its folder in the history store. The caller first
 * calls start, which writes capture.json and opens steps.jsonl.tmp. It then submits batches, which
 * a single writer thread appends in order. Next comes finish, which waits for every batch and
 * renames the file. Last comes close, which ends delete tracking and removes the folder unless
 * finish succeeded. stop, abort and any write error share the stopped flag and the first recorded
 * failure; once either is set, batches count as skipped and finish deletes the folder.
 */
package t3.capture.storage.mongo.repository;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.NamedThread;
import app.utils.UserCanceledException;
import app.utils.connman.Connection;
import t3.capture.ActionType;
import t3.capture.CaptureResult;
import t3.capture.RequestId;
import t3.capture.storage.mongo.database.CaptureDatabase;
import t3.history.storage.access.tracking.DeleteTracker;

/**
 * Stores the steps of one captured request in the history store. Batches are written in the order
 * submitted, on a writer thread of their own; the steps file keeps a temporary name until
 * {@link #finish()}, so an aborted or failed capture leaves no entry behind.
 */
public class CaptureRepository implements AutoCloseable {

    private final CaptureDatabase database;
    private final String collectionName;
    private final RequestId requestId;
    private final LocalDateTime time;
    private final ActionType actionType;
    private final Path directory;
    private final Path tempSteps;

    /**
     * One thread, so batches reach the steps file in the order submit was called and are never
     * written concurrently.
     */
    private final ExecutorService writer;
    private final Queue<CompletableFuture<CaptureResult>> pending = new ConcurrentLinkedQueue<>();
    /**
     * Only the first failure is kept, because every setter uses compareAndSet from null. Whether
     * one is set decides whether finish renames the steps file or deletes the folder.
     */
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    /**
     * Opened by start, written by the writer thread, and closed and set to null by closeWriter.
     */
    private Writer out;
    private volatile boolean stopped;
    private volatile boolean finished;
    /**
     * Set only when start began delete tracking, so close ends that tracking exactly once.
     */
    private boolean tracked;

    public CaptureRepository(Connection connection, String databaseName, String collectionName,
                             RequestId requestId, LocalDateTime time, ActionType actionType) {
        this.database = new CaptureDatabase(connection, databaseName);
        this.collectionName = collectionName;
        this.requestId = requestId;
        this.time = time;
        this.actionType = actionType;
        this.directory = database.requestDirectory(collectionName, requestId);
        this.tempSteps = directory.resolve(CaptureDatabase.STEPS_FILE + CaptureDatabase.TEMP_SUFFIX);
        this.writer = Executors.newSingleThreadExecutor(NamedThread.factory("Capture writer"));
    }

    /**
     * Creates the request's folder and its description, and opens the steps file.
     */
    public void start() throws IOException {
        if (actionType == ActionType.Delete) {
            // The history of the collection must not be restored while its documents are deleted.
            DeleteTracker.begin(collectionName);
            tracked = true;
        }
        Files.createDirectories(directory);
        CaptureDatabase.writeDocument(directory.resolve(CaptureDatabase.CAPTURE_FILE),
                new Document("requestId", requestId.getNanos())
                        .append("time", time.toString())
                        .append("actionType", actionType.getActionTypeId())
                        .append("database", database.getDatabaseName())
                        .append("collection", collectionName));
        // Opened last. If writing capture.json failed, out stays null and close removes the folder
        // because finished is false.
        out = Files.newBufferedWriter(tempSteps, StandardCharsets.UTF_8);
    }

    /**
     * Queues a batch of steps for writing. The future gives the steps stored, the steps received
     * and the steps skipped (those without a document id, or arriving after a stop).
     */
    public CompletableFuture<CaptureResult> submit(List<Document> steps) {
        CompletableFuture<CaptureResult> future = CompletableFuture.supplyAsync(() -> write(steps), writer);
        pending.add(future);
        return future;
    }

    private CaptureResult write(List<Document> steps) {
        // Once stopped or failed, a batch writes nothing and counts every step as skipped. For
        // example, 50 steps give stored 0, received 50 and skipped 50.
        if (stopped || failure.get() != null) {
            return new CaptureResult(0, steps.size(), steps.size());
        }
        long stored = 0;
        long skipped = 0;
        try {
            for (Document step : steps) {
                if (!step.containsKey("_id")) {
                    skipped++;
                    continue;
                }
                CaptureDatabase.writeLine(out, step);
                stored++;
            }
            // Flushed per batch, so the steps a batch reports as stored are in the temporary file
            // before its future completes.
            out.flush();
        } catch (IOException | RuntimeException e) {
            // The error is recorded, not thrown, so the future still completes normally with the
            // counts reached so far. Later batches are then skipped.
            failure.compareAndSet(null, e);
        }
        return new CaptureResult(stored, steps.size(), skipped);
    }

    /**
     * Later batches are skipped; what was written stays until finish or abort.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * Stops and records the capture as cancelled; close then removes what was written.
     */
    public void abort() {
        stopped = true;
        failure.compareAndSet(null, new RuntimeException("Capture aborted", new UserCanceledException()));
    }

    /**
     * Waits until every submitted batch is written.
     */
    public void awaitPending() {
        CompletableFuture<?> next;
        // Polls until the queue is empty, so batches submitted while waiting are joined too. An
        // exception from a batch is recorded as the failure.
        while ((next = pending.poll()) != null) {
            try {
                next.join();
            } catch (RuntimeException e) {
                failure.compareAndSet(null, e);
            }
        }
    }

    /**
     * Gives the steps file its final name; after a failure the request's folder is removed instead.
     */
    public void finish() throws IOException {
        awaitPending();
        // The writer is closed before the move, so all buffered data is on disk and the file is no
        // longer open while it is renamed.
        closeWriter();
        if (failure.get() != null) {
            // This covers abort too: its recorded failure makes finish delete the folder rather
            // than keep a partial capture.
            CaptureDatabase.deleteTree(directory);
            return;
        }
        Files.move(tempSteps, directory.resolve(CaptureDatabase.STEPS_FILE), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        // Tells close to keep the folder.
        finished = true;
    }

    public boolean hasFailed() {
        return failure.get() != null;
    }

    public Throwable getFailure() {
        return failure.get();
    }

    private void closeWriter() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
    }

    @Override
    public void close() {
        // shutdown lets already queued batches still run; it does not wait for them.
        writer.shutdown();
        if (tracked) {
            DeleteTracker.end(collectionName);
            tracked = false;
        }
        try {
            closeWriter();
            // Without a successful finish, the whole request folder is removed, capture.json
            // included, so no history entry is left.
            if (!finished && Files.exists(directory)) {
                CaptureDatabase.deleteTree(directory);
            }
        } catch (IOException e) {
            Logger.error(e, "Could not clean up the capture of {}", collectionName);
        }
    }
}
