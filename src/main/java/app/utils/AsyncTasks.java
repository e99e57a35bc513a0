/*
 * Keeps one cached pool of daemon threads for background work. submit renames the worker thread
 * for as long as the task runs, and onCompletion sends the outcome to one of two callbacks.
 */
package app.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

/**
 * Runs short background computations (e.g. parsing a long script for completion) on a shared pool
 * of daemon threads, named after the task.
 */
public final class AsyncTasks {

    private static final ListeningExecutorService POOL = MoreExecutors.listeningDecorator(
            Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "async-task");
                t.setDaemon(true);
                return t;
            }));

    private AsyncTasks() {
    }

    /** Starts the task; the thread carries the name while it runs. */
    public static <T> ListenableFuture<T> submit(Callable<T> task, String name) {
        return POOL.submit(() -> {
            Thread thread = Thread.currentThread();
            String old = thread.getName();
            // The old name is restored in finally, so a reused pool thread does not carry the
            // previous task's name, even when the task throws.
            thread.setName(name);
            try {
                return task.call();
            } finally {
                thread.setName(old);
            }
        });
    }

    /** Calls one of the consumers when the future completes, on the completing thread. */
    public static <T> void onCompletion(ListenableFuture<T> future, Consumer<T> onSuccess, Consumer<Throwable> onFailure) {
        // directExecutor runs the callback on the thread that completes the future, or on this
        // thread if the future is already done. A cancelled future reaches onFailure with a
        // CancellationException.
        Futures.addCallback(future, new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                onSuccess.accept(result);
            }

            @Override
            public void onFailure(Throwable t) {
                onFailure.accept(t);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Hands out the pool itself, so shutting it down would stop every later submit.
     */
    static ExecutorService executor() {
        return POOL;
    }
}
