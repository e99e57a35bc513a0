/*
 * Builds one line of shell code from the query parts, appending each cursor method only when its
 * part is present or positive, so a bare query becomes db.getCollection("c").find({}).
 */
package app.utils;

import org.bson.json.JsonWriterSettings;

import com.mongodb.client.model.Collation;

/**
 * Writes a find query as mongo shell code, as copied to the clipboard from a collection tab:
 * {@code db.getCollection("c").find(filter, projection).sort(sort).skip(n).limit(n)}; empty parts
 * are left out.
 */
public final class QueryFormatter {

    private QueryFormatter() {
    }

    public static String format(String collection, String filter, String projection, String sort, int skip, int limit,
            boolean allowDiskUse, Collation collation) {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again: a"b becomes a\"b.
        StringBuilder code = new StringBuilder("db.getCollection(\"")
                .append(collection == null ? "" : collection.replace("\\", "\\\\").replace("\"", "\\\""))
                .append("\").find(")
                .append(isEmpty(filter) ? "{}" : filter.trim());
        if (!isEmpty(projection)) {
            code.append(", ").append(projection.trim());
        }
        code.append(')');
        // Example: collection c, filter {a:1}, no projection, sort {b:-1}, skip 10 and limit 0
        // give db.getCollection("c").find({a:1}).sort({b:-1}).skip(10).
        if (!isEmpty(sort)) {
            code.append(".sort(").append(sort.trim()).append(')');
        }
        if (skip > 0) {
            code.append(".skip(").append(skip).append(')');
        }
        if (limit > 0) {
            code.append(".limit(").append(limit).append(')');
        }
        if (allowDiskUse) {
            code.append(".allowDiskUse(true)");
        }
        if (collation != null) {
            // Written as JSON without indentation, so it adds no line breaks and the whole query
            // stays on a single line.
            code.append(".collation(")
                    .append(collation.asDocument().toJson(JsonWriterSettings.builder().indent(false).build()))
                    .append(')');
        }
        return code.toString();
    }

    private static boolean isEmpty(String json) {
        // Null, blank, or braces with nothing but whitespace between them, such as { }, all count
        // as empty.
        return json == null || json.isBlank() || json.replaceAll("\\s", "").equals("{}");
    }
}
