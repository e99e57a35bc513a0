/*
 * Runs one capture on the runner thread. It streams the matching documents from DocumentCursor in
 * batches of 1000, converts each batch into steps with the supplied StepConverter, and submits
 * them to a CaptureRepository. Inserted, processed and skipped counts are summed from the
 * asynchronous submit results. The repository is started only when the query returns at least one
 * document. The request's future is completed with a CaptureResult on every path, holding either
 * the counts or a failure.
 */
package t3.capture;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.pmw.tinylog.Logger;

import t3.capture.conversion.converters.StepConverter;
import t3.capture.storage.mongo.repository.CaptureRepository;
import app.utils.UserCanceledException;

class CaptureTask implements Runnable {

    private final CaptureRequest request;
    private final StepConverter converter;

    public CaptureTask(CaptureRequest request, StepConverter converter) {
        this.request = request;
        this.converter = converter;
    }

    @Override
    public void run() {
        try {
            var connection = request.getConnection();
            var databaseName = request.getDatabaseName();
            var collectionName = request.getCollectionName();
            var actionType = request.getActionType();
            var requestId = request.getRequestId();
            var time = request.getTime();

            // Atomic because the thenAccept callbacks that add to them may run on other threads
            // while the loop keeps submitting.
            var totalInserted = new AtomicLong(0);
            var totalProcessed = new AtomicLong(0);
            var totalSkipped = new AtomicLong(0);

            try (var captureRepository = new CaptureRepository(
                    connection,
                    databaseName,
                    collectionName, requestId, time, actionType)) {

                // Records a conversion or submit failure from the loop. Once it is set, the cursor
                // is stopped, so hasNext turns false, the loop ends, and the result reports this
                // error instead of counts.
                var actionFuture = new AtomicReference<Throwable>();

                try (DocumentCursor documentCursor = new DocumentCursor(request)) {
                    if (documentCursor.hasNext()) {
                        captureRepository.start();

                        while (documentCursor.hasNext()) {

                            // Checked before each batch, so an interrupt from the shutdown hook
                            // aborts the repository and reports a UserCanceledException instead of
                            // finishing.
                            if (Thread.currentThread().isInterrupted()) {
                                captureRepository.abort();

                                request.getFuture()
                                        .complete(new CaptureResult(new UserCanceledException()));
                                return;
                            }

                            var documentsBatch = documentCursor.nextBatch(1000);

                            try {
                                var steps = converter.convert(documentsBatch);
                                captureRepository.submit(steps).thenAccept(t -> {
                                    totalInserted.updateAndGet(v -> v + t.getInsertedCount());
                                    totalProcessed.updateAndGet(v -> v + t.getProcessedCount());
                                    totalSkipped.updateAndGet(v -> v + t.getSkippedCount());
                                });

                            } catch (Exception e) {
                                Logger.error(e);
                                documentCursor.stop();
                                captureRepository.stop();
                                actionFuture.set(e);
                            }
                        }
                        // Reached both when the cursor is exhausted and when it was stopped after
                        // a failure in the loop.
                        captureRepository.awaitPending();
                        captureRepository.finish();
                    }
                }
                if (actionFuture.get() != null) {
                    Logger.error(actionFuture.get());
                    request.getFuture()
                            .complete(new CaptureResult(actionFuture.get()));

                } else {
                    if (captureRepository.hasFailed()) {
                        Logger.error(captureRepository.getFailure());
                        var realCause = captureRepository.getFailure();
                        // A repository failure whose cause is a UserCanceledException is
                        // unwrapped, so the caller sees the cancellation itself rather than its
                        // wrapper.
                        if (realCause.getCause() instanceof UserCanceledException) {
                            request.getFuture()
                                    .complete(new CaptureResult(realCause.getCause()));
                        } else {
                            request.getFuture()
                                    .complete(new CaptureResult(realCause));
                        }

                    } else {
                        request.getFuture()
                                .complete(new CaptureResult(
                                        totalInserted.get(), totalProcessed.get(), totalSkipped.get()));
                    }
                }
            }
        } catch (Throwable t) {
            Logger.error(t);
            request.getFuture().complete(new CaptureResult(t));
            // Sets the thread's interrupt flag after the failure has been reported through the
            // future.
            Thread.currentThread().interrupt();
        }
    }
}
