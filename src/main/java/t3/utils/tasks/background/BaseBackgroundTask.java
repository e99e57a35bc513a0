/*
 * Adapts a subclass's work method to Callable. call is final and only forwards to work, and
 * TaskRunner.run calls it on a pool thread.
 */
package t3.utils.tasks.background;

import java.util.concurrent.Callable;

/**
 * A unit of work run off the UI thread by TaskRunner. Subclasses put the work in {@link #work()};
 * its result, or the exception it throws, goes to the task's callback.
 */
public abstract class BaseBackgroundTask<T> implements Callable<T> {

    /** Does the work; runs on a background thread. */
    protected abstract T work() throws Exception;

    @Override
    public final T call() throws Exception {
        return work();
    }
}
