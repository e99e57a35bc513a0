/*
 * Attaches success and error callbacks to a CompletableFuture; a missing future is reported as an
 * error straight away.
 */
package app.utils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

/**
 * Waits for a pending request without blocking: the success or the error callback runs (on the
 * thread that completes the request) once it is done.
 */
public final class AsyncCall {

    private AsyncCall() {
    }

    public static <T> void execute(CompletableFuture<T> request, Consumer<? super T> onSuccess, Consumer<Throwable> onError) {
        if (request == null) {
            // This runs synchronously on the caller's thread, unlike the callbacks below.
            onError.accept(new IllegalStateException("No request is pending"));
            return;
        }
        request.whenComplete((result, error) -> {
            if (error == null) {
                onSuccess.accept(result);
            } else {
                // A CompletionException that has a cause is unwrapped, so onError sees the
                // original failure.
                onError.accept(error instanceof CompletionException && error.getCause() != null ? error.getCause() : error);
            }
        });
    }
}
