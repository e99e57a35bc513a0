/*
 * Pairs a shutdown task with an integer priority and orders hooks by ascending priority.
 */
package app.utils;

/**
 * A task to run when the application shuts down, ordered by priority (smaller values run first).
 */
final class ShutdownHook implements Comparable<ShutdownHook> {
    final Runnable task;
    final int priority;

    ShutdownHook(Runnable task, int priority) {
        this.task = task;
        this.priority = priority;
    }

    @Override
    public int compareTo(ShutdownHook other) {
        // Integer.compare avoids the overflow a subtraction could hit; priorities 1 and 5 sort 1
        // first, and equal priorities compare as 0.
        return Integer.compare(priority, other.priority);
    }
}
