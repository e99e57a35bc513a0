/*
 * Runs a Callable on a new named thread and exposes its result as a CompletableFuture; inside that
 * thread, await can block on other stages through a per-thread AsyncAwaiter.
 */
package app.async;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import app.utils.NamedThread;

public class AsyncBlocks {
    private static final ThreadLocal threadContext = new ThreadLocal();

    public static CompletableFuture runAsync(Callable block) {
        CompletableFuture future = new CompletableFuture();
        NamedThread thread = new NamedThread(() -> {
            try {
                threadContext.set(new AsyncAwaiter());
                // An exception from the block completes the future exceptionally instead of
                // escaping the thread.
                future.complete(block.call());
                threadContext.remove();
            } catch (Exception ex) {
                future.completeExceptionally(ex);
            }
        }, "Async Capture Document Change executor");
        thread.start();
        return future;
    }

    public static Object await(CompletionStage stage) {
        AsyncAwaiter awaiter = (AsyncAwaiter) threadContext.get();
        // Threads not started by runAsync have no awaiter, so calling await there fails.
        if (awaiter == null) {
            throw new RuntimeException("await must be called within an async block");
        }

        return awaiter.awaitStage(stage);
    }
}
