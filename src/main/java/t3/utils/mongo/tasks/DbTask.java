package t3.utils.mongo.tasks;

/**
 * Work against the database that runs off the UI thread; a failure is thrown and handed by the
 * runner to the {@link AsyncTask} that follows it.
 */
public abstract class DbTask {

    /**
     * Does the database work on the calling (background) thread.
     */
    public abstract void execute() throws Exception;
}
