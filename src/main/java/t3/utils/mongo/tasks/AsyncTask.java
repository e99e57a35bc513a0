/*
 * Carries a background job's outcome to a completion step: the result or the error is set first,
 * then run() reads them on the UI thread, and success is judged by the error alone.
 */
package t3.utils.mongo.tasks;

/**
 * Completion step of a background job, run on the UI thread once the job has finished; it sees
 * the job's result or the error that stopped it.
 */
public abstract class AsyncTask implements Runnable {
    /**
     * Volatile because it is written on the background thread and read on the UI thread.
     */
    private volatile Object result;
    private volatile Throwable error;

    /**
     * Runs on the UI thread after the job finished.
     */
    @Override
    public abstract void run();

    public void setResult(Object result) {
        this.result = result;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public Object getResult() {
        return result;
    }

    public Throwable getError() {
        return error;
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean hasFailed() {
        return hasError();
    }

    /**
     * A task with no error counts as successful even when its result is null.
     */
    public boolean isSuccessful() {
        return !hasError();
    }
}
