/*
 * Shares one cached listening pool for named tasks and logs each task's start and end at debug
 * level. It delivers results and failures to callbacks, except for cancellations.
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

import org.pmw.tinylog.Logger;

/**
 * Runs named background tasks on daemon threads and calls back when they end.
 */
public final class AsyncUtils {

    /**
     * The cached pool has no thread cap: each task takes an idle thread or a new one, so many slow
     * tasks mean many threads.
     */
    private static final ListeningExecutorService executor =
            MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(NamedThread.factory("async")));

    private AsyncUtils() {
    }

    /**
     * Runs the task in the background; the name appears in the log.
     */
    public static <T> ListenableFuture<T> submitTask(Callable<T> task, String name) {
        return executor.submit(() -> {
            Logger.debug("Starting '{}'", name);
            try {
                return task.call();
            } finally {
                // Logged in finally, so "Finished" appears even when the task throws.
                Logger.debug("Finished '{}'", name);
            }
        });
    }

    /**
     * Calls onSuccess with the result or onFailure with the error once the future is done (not
     * for a cancelled future).
     */
    public static <T> void onComplete(ListenableFuture<T> future, Consumer<T> onSuccess, Consumer<Throwable> onFailure) {
        Futures.addCallback(future, new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                onSuccess.accept(result);
            }

            @Override
            public void onFailure(Throwable error) {
                // Cancellation arrives here as a CancellationException; it is dropped so that
                // cancelling does not look like an error, and no callback runs at all for a
                // cancelled future.
                if (!future.isCancelled()) {
                    onFailure.accept(error);
                }
            }
        }, MoreExecutors.directExecutor());
    }
}
