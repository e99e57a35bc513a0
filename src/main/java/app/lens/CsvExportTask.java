/*
 * Record for an export task. Besides the record accessors, it offers getter-style methods that
 * return the same values.
 */
package app.lens;

/**
 * A task-server task that exports one collection to a JSON or CSV file in the task server's storage.
 *
 * @param code the task name
 * @param description where the file is stored
 * @param projectId the Access Manager project of the connection, or null
 * @param fileName the name the file is stored under, e.g. {@code users.csv}
 */
public record CsvExportTask(String code, String description, String projectId, String connectionId, String database,
    String collection, TextFormat format, String fileName) implements LensTask, Unit
{
    /**
     * Both detail() and getType() return this constant, so the two always agree.
     */
    static final String TYPE = "EXPORT";

    @Override
    public String detail()
    {
        return TYPE;
    }

    public String getType()
    {
        return TYPE;
    }

    public String getProjectId()
    {
        return projectId;
    }

    public TextFormat getFormat()
    {
        return format;
    }

    /** The file name the task server writes to. */
    public String getDestination()
    {
        // getDestination and fileName() always return the same value.
        return fileName;
    }
}
