/*
 * Serializes a JsonExportTask into a Gson JsonObject with its type, connection, and source and
 * target database and collection. projectId, query and projection are written only when non-null,
 * so readers must treat those keys as optional.
 */
package app.lens;

import com.google.gson.JsonObject;

final class LensCompareJson {

    private LensCompareJson() {
    }

    static JsonObject toJson(final JsonExportTask task) {
        final JsonObject json = new JsonObject();
        json.addProperty("type", task.getType());
        if (task.getProjectId() != null) {
            json.addProperty("projectId", task.getProjectId());
        }
        json.addProperty("connectionId", task.connectionId());
        json.addProperty("sourceDatabase", task.getSourceDatabase());
        json.addProperty("sourceCollection", task.getSourceCollection());
        json.addProperty("targetDatabase", task.getTargetDatabase());
        json.addProperty("targetCollection", task.getTargetCollection());
        // A missing value leaves the key out rather than writing JSON null.
        if (task.getQuery() != null) {
            json.addProperty("query", task.getQuery());
        }
        if (task.projection() != null) {
            json.addProperty("projection", task.projection());
        }
        return json;
    }
}
