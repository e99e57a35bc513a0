/*
 * Runs each HistoryStorage call on the app's background executor and waits for it up to a fixed
 * limit, so the calling thread blocks for at most that limit. Every failure, timeout or interrupt
 * is turned into a HistoryException whose message names the operation, such as "list the history
 * of orders".
 */
package t3.history.storage.service;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bson.Document;

import t3.capture.RequestId;
import t3.history.storage.access.store.HistoryStorage;
import t3.history.storage.entries.HistoryEntry;
import t3.utils.concurrent.AppExecutors;

/**
 * The collection history operations of the history tab, each given a time limit; a failure or an
 * operation taking longer comes back as a HistoryException.
 */
public class HistoryService {

    private final HistoryStorage storage;
    private final long timeout;
    private final TimeUnit unit;

    public HistoryService(HistoryStorage storage, long timeout, TimeUnit unit) {
        this.storage = storage;
        this.timeout = timeout;
        this.unit = unit;
    }

    public HistoryStorage getStorage() {
        return storage;
    }

    public List<HistoryEntry> listEntries(String collection) throws HistoryException {
        return call("list the history of " + collection, () -> storage.list(collection));
    }

    public void removeEntry(String collection, RequestId requestId) throws HistoryException {
        call("remove a history entry", () -> {
            storage.remove(collection, requestId);
            return null;
        });
    }

    public void clearEntries(String collection) throws HistoryException {
        call("empty the history of " + collection, () -> {
            storage.clear(collection);
            return null;
        });
    }

    public List<Document> readSteps(String collection, RequestId requestId) throws HistoryException {
        return call("read a history entry", () -> storage.readSteps(collection, requestId));
    }

    private <T> T call(String what, Callable<T> work) throws HistoryException {
        // The work runs on AppExecutors.BACKGROUND, not on the caller's thread; the caller only
        // waits for it.
        var future = AppExecutors.BACKGROUND.submit(work);
        try {
            return future.get(timeout, unit);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the work if it is still running. For example, a limit of 5
            // SECONDS gives "Could not list the history of orders within 5 seconds".
            future.cancel(true);
            throw new HistoryException("Could not " + what + " within " + timeout + " " + unit.name().toLowerCase(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that future.get cleared, so callers further up still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new HistoryException("Interrupted while trying to " + what, e);
        } catch (ExecutionException e) {
            // Unwraps the failure of the work. An IOException becomes the cause directly, while
            // any other failure stays wrapped in the ExecutionException. The message uses the
            // cause's own message, which may print as null.
            Throwable cause = e.getCause();
            throw new HistoryException("Could not " + what + ": " + cause.getMessage(),
                    cause instanceof IOException ? cause : e);
        }
    }
}
