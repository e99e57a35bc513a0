/*
 * Serializes a CsvExportTask into a Gson JsonObject with its type, an optional projectId, the
 * connection, database, collection, format and destination.
 */
package app.lens;

import com.google.gson.JsonObject;

final class LensExportJson {

    private LensExportJson() {
    }

    static JsonObject toJson(final CsvExportTask task) {
        final JsonObject json = new JsonObject();
        json.addProperty("type", task.getType());
        if (task.getProjectId() != null) {
            json.addProperty("projectId", task.getProjectId());
        }
        json.addProperty("connectionId", task.connectionId());
        json.addProperty("database", task.database());
        json.addProperty("collection", task.collection());
        // name() writes the enum constant's declared name, so renaming a constant changes the
        // JSON.
        json.addProperty("format", task.getFormat().name());
        json.addProperty("destination", task.getDestination());
        return json;
    }
}
