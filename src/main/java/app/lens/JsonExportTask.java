/*
 * Copy task held in a plain class, which PlannedExportUnit extends; a record could not be
 * extended. The class is marked non-sealed because its supertype LensTask is sealed. All fields
 * are set once in the constructor and read through accessors. leavesOutId parses the projection to
 * decide whether the copies keep their _id.
 */
package app.lens;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * A task-server task that copies one collection, or the documents of a find query, to another
 * collection of the same connection. Query and projection are the task server's JSON, or null.
 */
public non-sealed class JsonExportTask implements LensTask, Unit
{
    // detail() and getType() both return this constant.
    static final String TYPE = "COPY";

    private final String code;
    private final String description;
    private final String projectId;
    private final String connectionId;
    private final String sourceDatabase;
    private final String sourceCollection;
    private final String targetDatabase;
    private final String targetCollection;
    private final String query;
    private final String projection;

    public JsonExportTask(String code, String description, String projectId, String connectionId,
        String sourceDatabase, String sourceCollection, String targetDatabase, String targetCollection, String query,
        String projection)
    {
        this.code = code;
        this.description = description;
        this.projectId = projectId;
        this.connectionId = connectionId;
        this.sourceDatabase = sourceDatabase;
        this.sourceCollection = sourceCollection;
        this.targetDatabase = targetDatabase;
        this.targetCollection = targetCollection;
        this.query = query;
        this.projection = projection;
    }

    @Override
    public String code()
    {
        return code;
    }

    @Override
    public String description()
    {
        return description;
    }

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

    public String connectionId()
    {
        return connectionId;
    }

    public String getSourceDatabase()
    {
        return sourceDatabase;
    }

    public String getSourceCollection()
    {
        return sourceCollection;
    }

    public String getTargetDatabase()
    {
        return targetDatabase;
    }

    public String getTargetCollection()
    {
        return targetCollection;
    }

    public String getQuery()
    {
        return query;
    }

    public String projection()
    {
        return projection;
    }

    /**
     * True when the projection leaves out _id ({@code {"_id": 0}} or {@code false}), so the copied
     * documents get new ids.
     */
    public boolean leavesOutId()
    {
        // With no projection, nothing leaves out _id.
        if (projection == null)
        {
            return false;
        }
        // Malformed JSON makes parseString throw JsonSyntaxException, and that exception reaches
        // the caller.
        JsonElement parsed = JsonParser.parseString(projection);
        if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("_id"))
        {
            return false;
        }
        JsonElement id = parsed.getAsJsonObject().get("_id");
        // An object or a JSON null as the _id value counts as keeping _id.
        if (!id.isJsonPrimitive())
        {
            return false;
        }
        var value = id.getAsJsonPrimitive();
        // Boolean false, or any number equal to 0, means _id is left out. So {"_id": 0} and
        // {"_id": 0.0} give true, and {"_id": 1} gives false. The string "0" also gives false,
        // because it is neither a boolean nor a number.
        return value.isBoolean() ? !value.getAsBoolean() : value.isNumber() && value.getAsDouble() == 0;
    }
}
