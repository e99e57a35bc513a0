/*
 * Runs UI jobs on a dedicated cached pool whose threads come from NamedThread.factory. Each worker
 * is renamed to the job's name while the job runs, and addCallback forwards the outcome to two
 * consumers.
 */
package app.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

/**
 * Runs short jobs of the user interface (e.g. a connectivity check) on background threads and
 * reports their outcome to callbacks.
 */
public final class BackgroundTasks {

    /**
     * A separate pool, so these jobs do not queue behind other background work; it has no thread
     * cap.
     */
    private static final ListeningExecutorService EXECUTOR =
            MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(NamedThread.factory("background-task")));

    private BackgroundTasks() {
    }

    /**
     * Starts the job; the name is used for the thread while it runs.
     */
    public static <T> ListenableFuture<T> submit(Callable<T> job, String name) {
        return EXECUTOR.submit(() -> {
            Thread thread = Thread.currentThread();
            String previous = thread.getName();
            // finally puts the previous name back, so the reused thread is not mislabelled for the
            // next job, even when the job throws.
            thread.setName(name);
            try {
                return job.call();
            } finally {
                thread.setName(previous);
            }
        });
    }

    /**
     * Calls onSuccess with the job's result, or onFailure with what it threw.
     */
    public static <T> void addCallback(ListenableFuture<T> future, Consumer<T> onSuccess, Consumer<Throwable> onFailure) {
        // Cancellation is passed on here: onFailure gets a CancellationException. The callbacks
        // run on the completing thread, so any widget update has to move to the display thread.
        Futures.addCallback(future, new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                onSuccess.accept(result);
            }

            @Override
            public void onFailure(Throwable error) {
                onFailure.accept(error);
            }
        }, MoreExecutors.directExecutor());
    }
}
