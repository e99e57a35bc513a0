/*
 * Thin entry points onto FutureHelper.addCallbacks. onSuccess supplies a failure handler that only
 * logs a warning.
 */
package app.utils;

import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Short forms of {@link FutureHelper} for Guava futures.
 */
public final class FutureUtils {

    private FutureUtils() {
    }

    /** Calls the consumer with the result; a failure is only logged. */
    public static <T> void onSuccess(ListenableFuture<T> future, Consumer<? super T> onSuccess) {
        // A failure never reaches the caller and appears only in the log.
        FutureHelper.addCallbacks(future, onSuccess, t -> Logger.warn(t, "Background operation failed"));
    }

    /**
     * Same as FutureHelper.addCallbacks, with identical null handling.
     */
    public static <T> void addCallback(ListenableFuture<T> future, Consumer<? super T> onSuccess,
            Consumer<Throwable> onFailure) {
        FutureHelper.addCallbacks(future, onSuccess, onFailure);
    }
}
