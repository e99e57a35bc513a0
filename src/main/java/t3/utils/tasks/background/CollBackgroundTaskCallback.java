/*
 * Turns a (result, error) pair into one of two calls: any non-null error goes to onError, and
 * otherwise the result, even a null one, goes to onSuccess. TaskRunner.run calls accept on the
 * worker thread.
 */
package t3.utils.tasks.background;

import java.util.function.BiConsumer;

/**
 * Receives the outcome of a background task: its result, or the error that ended it.
 */
public abstract class CollBackgroundTaskCallback<T> implements BiConsumer<T, Throwable> {

    public abstract void onSuccess(T result);

    public abstract void onError(Throwable error);

    /** Hands a finished task's outcome to onSuccess or onError. */
    @Override
    public void accept(T result, Throwable error) {
        if (error != null) {
            onError(error);
        } else {
            onSuccess(result);
        }
    }
}
