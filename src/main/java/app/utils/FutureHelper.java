/*
 * Adapts Guava's FutureCallback to a pair of Consumers. A failure goes to onFailure, or to a
 * warning log when onFailure is null. No executor hop is made.
 */
package app.utils;

import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

/**
 * Callbacks on Guava futures given as two consumers, run on the thread that completes the future.
 */
public final class FutureHelper {

    private FutureHelper() {
    }

    /**
     * Calls onSuccess with the result, or onFailure with the error. A null future calls onFailure
     * with a NullPointerException.
     */
    public static <T> void addCallbacks(ListenableFuture<T> future, Consumer<? super T> onSuccess,
            Consumer<Throwable> onFailure) {
        // A null future fails at once, on the caller's thread, before any callback is registered.
        if (future == null) {
            onFailure.accept(new NullPointerException("No future to wait for"));
            return;
        }
        // With directExecutor the callback runs on the thread that completes the future. If the
        // future is already done, it runs at once on the calling thread, so UI callers must
        // dispatch to the display thread themselves.
        Futures.addCallback(future, new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                onSuccess.accept(result);
            }

            @Override
            public void onFailure(Throwable t) {
                if (onFailure != null) {
                    onFailure.accept(t);
                } else {
                    Logger.warn(t, "Background operation failed");
                }
            }
        }, MoreExecutors.directExecutor());
    }
}
