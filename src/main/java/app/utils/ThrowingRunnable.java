/*
 * A no-argument task, like Runnable, whose run may throw any exception, checked exceptions
 * included.
 */
package app.utils;

@FunctionalInterface
public interface ThrowingRunnable {
    void run() throws Exception;
}
