package t3.utils.jobs.listeners;

import app.utils.QueryHandle;

/**
 * Hears how a background query ends: with its result, aborted, or with an error. Runners call
 * onSuccess/onError; implementations override either name of each pair (onSuccess or
 * onCompleted, onError or onFailed), the other one forwards to it.
 */
public interface QueryListener {

    default void onSuccess(QueryHandle handle) {
        onCompleted(handle);
    }

    default void onCompleted(QueryHandle handle) {
        onSuccess(handle);
    }

    void onAborted(QueryHandle handle);

    default void onError(QueryHandle handle, Throwable error) {
        onFailed(handle, error);
    }

    default void onFailed(QueryHandle handle, Throwable error) {
        onError(handle, error);
    }
}
