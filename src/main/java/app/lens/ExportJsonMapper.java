/*
 * Serializes a BsonExportTask into a Gson JsonObject. It writes the task type, then the source and
 * target connection fields built from a shared key prefix, then the compare options. Option values
 * that are null are left out entirely rather than written as JSON null. This matches
 * CompareOptionsMapper, which nulls unused field lists and invalid batch sizes or tolerances.
 */
package app.lens;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

final class ExportJsonMapper
{
    private ExportJsonMapper()
    {
    }

    static JsonObject toJson(BsonExportTask task)
    {
        var json = new JsonObject();
        json.addProperty("type", task.taskType());
        addConnection(json, "source", task.source());
        addConnection(json, "target", task.target());
        addCompareOptions(json, task.options());
        return json;
    }

    /**
     * The prefix forms keys such as sourceConnectionId, targetDatabaseName and
     * targetCollectionName.
     */
    private static void addConnection(JsonObject json, String prefix, CollectionTarget target)
    {
        json.addProperty(prefix + "ConnectionId", target.connectionId());
        json.addProperty(prefix + "DatabaseName", target.database());
        json.addProperty(prefix + "CollectionName", target.collection());
    }

    private static void addCompareOptions(JsonObject json, ContextItem options)
    {
        // matchFields is always written and must be non-null, since toJsonArray iterates it.
        // CompareOptionsMapper always supplies at least _id.
        json.add("matchFields", toJsonArray(options.matchFields()));
        json.addProperty("compareMode", options.compareMode());
        if (options.comparisonFields() != null)
        {
            json.add("comparisonFields", toJsonArray(options.comparisonFields()));
        }

        if (options.ignoredFields() != null)
        {
            json.add("ignoredFields", toJsonArray(options.ignoredFields()));
        }

        if (options.batchSize() != null)
        {
            json.addProperty("batchSize", options.batchSize());
        }

        // Boolean flags are always present, unlike the nullable list, batch and tolerance values.
        json.addProperty("treatNumbersEqually", options.treatNumbersEqually());
        json.addProperty("compareFloatsWithTolerance", options.compareFloatsWithTolerance());
        if (options.floatComparisonTolerance() != null)
        {
            json.addProperty("floatComparisonTolerance", options.floatComparisonTolerance());
        }

        json.addProperty("treatNullAsMissing", options.treatNullAsMissing());
    }

    private static JsonArray toJsonArray(List<String> values)
    {
        var array = new JsonArray();
        values.forEach(array::add);
        return array;
    }
}
