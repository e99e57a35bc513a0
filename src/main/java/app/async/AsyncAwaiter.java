/*
 * Blocks the caller until a CompletionStage finishes and returns its value, waiting on a condition
 * that a completion callback signals.
 */
package app.async;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class AsyncAwaiter {
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition signalCondition = lock.newCondition();

    public Object awaitStage(CompletionStage stage) {
        lock.lock();
        try {
            // The lock is held while this callback is registered and is released only inside
            // await, so the signal cannot fire before the wait starts.
            stage.whenCompleteAsync((object, throwable) -> {
                lock.lock();
                try {
                    signalCondition.signal();
                } finally {
                    lock.unlock();
                }
            });
            signalCondition.await();

            return stage.toCompletableFuture().join();
        } catch (InterruptedException error) {
            throw new RuntimeException(error);
        } finally {
            lock.unlock();
        }
    }
}
