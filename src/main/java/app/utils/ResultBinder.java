/*
 * Registers a success consumer and a failure consumer on a Guava future, running them on whatever
 * thread completes it.
 */
package app.utils;

import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

/**
 * Hands the outcome of a background computation to a success or a failure handler (on the thread
 * that completed it).
 */
public final class ResultBinder {

    private ResultBinder() {
    }

    public static <T> void bind(ListenableFuture<T> future, Consumer<? super T> onSuccess, Consumer<Throwable> onFailure) {
        // With directExecutor the callback runs on the completing thread, or at once on the
        // caller's thread if the future is already done, so handlers that touch widgets must
        // switch threads themselves.
        Futures.addCallback(future, new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                onSuccess.accept(result);
            }

            @Override
            public void onFailure(Throwable error) {
                // An ExecutionException that has a cause is unwrapped so the handler sees the
                // underlying error; any other throwable, or one without a cause, is passed on as
                // is.
                onFailure.accept(error instanceof ExecutionException && error.getCause() != null ? error.getCause() : error);
            }
        }, MoreExecutors.directExecutor());
    }
}
