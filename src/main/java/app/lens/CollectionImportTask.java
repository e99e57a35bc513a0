/*
 * Record for an import task that carries the connection, database, collection, file format and
 * file path the task server needs.
 */
package app.lens;

/**
 * A task-server task that imports a JSON, CSV or BSON archive file (read by the task server at
 * the given path) into a collection.
 *
 * @param source the absolute path of the file
 * @param dropCollection whether the target collection is dropped first
 */
public record CollectionImportTask(String code, String description, String projectId, String connectionId,
    String database, String collection, SaveFormat format, String source, boolean dropCollection)
    implements LensTask, Unit
{
    static final String TYPE = "IMPORT";

    @Override
    public String detail()
    {
        return TYPE;
    }

    /** The path of the file the task reads, as listed in messages. */
    static String toLabel(Object task)
    {
        // The argument must be a CollectionImportTask. Any other object makes the cast throw
        // ClassCastException, and null fails with NullPointerException on source().
        return ((CollectionImportTask) task).source();
    }
}
