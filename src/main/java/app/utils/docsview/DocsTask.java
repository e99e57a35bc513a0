/*
 * Runs one piece of document work on a named daemon thread and exposes its outcome as a future.
 * The future completes with the count the work returns, completes exceptionally with its error, or
 * is cancelled. Callers build the task, call start once, may call cancel at any time, and watch
 * the future or whenDone. The work polls isCancelled itself and can report progress through
 * addProcessed, which getProcessed reads from any thread.
 */
package app.utils.docsview;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.pmw.tinylog.Logger;

/**
 * A background job over documents (copying, for example) that runs on its own thread, counts the
 * documents it has handled and can be cancelled. Its outcome is a future with the final count.
 */
public class DocsTask {

    /** The work of a task; it should check {@link DocsTask#isCancelled()} between batches. */
    @FunctionalInterface
    public interface Work {
        long run(DocsTask task) throws Exception;
    }

    private final String name;
    private final Work work;
    private final CompletableFuture<Long> future = new CompletableFuture<>();
    private final AtomicLong processed = new AtomicLong();
    /**
     * Volatile so the worker thread sees a cancel made on another thread without locking.
     */
    private volatile boolean cancelled;
    private volatile boolean started;

    public DocsTask(String name, Work work) {
        this.name = name;
        this.work = work;
    }

    public String getName() {
        return name;
    }

    /** Starts the work on a daemon thread; a second call does nothing. */
    public synchronized DocsTask start() {
        if (started) {
            return this;
        }
        started = true;
        Thread thread = new Thread(() -> {
            try {
                // A cancel that lands between start and the thread running skips the work
                // entirely.
                if (cancelled) {
                    future.cancel(false);
                    return;
                }
                future.complete(work.run(this));
            } catch (Throwable t) {
                Logger.warn(t, "Task {} failed", name);
                future.completeExceptionally(t);
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void cancel() {
        cancelled = true;
        // Before start there is no thread to notice the flag, so the future is cancelled here;
        // after start only the flag is set, and the work decides when to stop.
        if (!started) {
            future.cancel(false);
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDone() {
        return future.isDone();
    }

    /** Completes with the number of documents handled, or with the error that stopped the task. */
    public CompletableFuture<Long> getFuture() {
        return future;
    }

    /** Runs the action when the task ends, with its count or its error. */
    public void whenDone(BiConsumer<Long, Throwable> action) {
        future.whenComplete(action);
    }

    public void addProcessed(long count) {
        processed.addAndGet(count);
    }

    public long getProcessed() {
        return processed.get();
    }

    @Override
    public String toString() {
        return name;
    }
}
