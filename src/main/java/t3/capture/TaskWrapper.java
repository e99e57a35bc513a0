/*
 * Adapts a Task that may throw checked exceptions into a Runnable, so it can run where only a
 * Runnable is accepted.
 */
package t3.capture;

import java.util.concurrent.CompletionException;

/**
 * Turns work that may throw checked exceptions into a Runnable for an executor; a failure leaves
 * it as a CompletionException carrying the original cause.
 */
public final class TaskWrapper {

    /** Work that may throw. */
    @FunctionalInterface
    public interface Task {
        void run() throws Exception;
    }

    private TaskWrapper() {
    }

    public static Runnable wrap(Task task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                // Unchecked exceptions are rethrown unchanged rather than wrapped; Errors are not
                // caught at all.
                throw e;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        };
    }
}
