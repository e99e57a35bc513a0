/*
 * Shares one cached thread pool for history work: supply starts a task on it, and await blocks
 * inside such a task for another future, turning checked failures into CompletionException so it
 * can be called inside lambdas.
 */
package t3.history.async;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import app.utils.NamedThread;

/**
 * Runs history work off the UI thread and waits for other futures inside it.
 */
public final class Async {

    /**
     * Threads are created on demand and reused, named through the History thread factory.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(NamedThread.factory("History"));

    private Async() {
    }

    /** Runs the work in the background. */
    public static <T> CompletableFuture<T> supply(Supplier<T> work) {
        return CompletableFuture.supplyAsync(work, EXECUTOR);
    }

    /**
     * Waits for the future inside background work; its failure is rethrown unchecked with the
     * original cause.
     */
    public static Object await(Future<?> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption is wrapped, so the
            // surrounding task can still notice it.
            Thread.currentThread().interrupt();
            throw new CompletionException(e);
        } catch (ExecutionException e) {
            // Unwrapping the ExecutionException means a future built on this work fails with the
            // original exception as the cause, not a double wrapper.
            throw new CompletionException(e.getCause());
        }
    }
}
