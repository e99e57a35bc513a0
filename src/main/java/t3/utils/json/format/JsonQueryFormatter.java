/*
 * Re-lays out query text with the driver's BSON parsers and the given writer settings. Any parse
 * failure, or an array that holds something other than documents, returns the caller's text
 * untouched.
 */
package t3.utils.json.format;

import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.json.JsonParseException;
import org.bson.json.JsonWriterSettings;

/**
 * Lays out query JSON (a document or an array of documents, such as a pipeline) with the editor's
 * JSON settings. Text that isn't readable JSON is returned unchanged.
 */
public final class JsonQueryFormatter {
    private JsonQueryFormatter() {
    }

    public static String format(String text, JsonWriterSettings settings) {
        if (text == null || text.isBlank()) {
            return text;
        }
        final String trimmed = text.strip();
        try {
            // An array is written by hand, one document per line. For example, [{a:1},{b:2}] gives
            // "[", then the two documents on separate lines with a comma after the first, then
            // "]"; an empty array gives "[" and "]" on two lines.
            if (trimmed.startsWith("[")) {
                final BsonArray array = BsonArray.parse(trimmed);
                final StringBuilder out = new StringBuilder("[");
                final List<org.bson.BsonValue> values = array.getValues();
                for (int i = 0; i < values.size(); i++) {
                    out.append(i == 0 ? "\n" : ",\n");
                    final org.bson.BsonValue value = values.get(i);
                    if (!value.isDocument()) {
                        // Returns the original, untrimmed text, e.g. for [1, 2].
                        return text;
                    }
                    out.append(value.asDocument().toJson(settings));
                }
                return out.append("\n]").toString();
            }
            return BsonDocument.parse(trimmed).toJson(settings);
        } catch (JsonParseException | IllegalArgumentException e) {
            return text;
        }
    }
}
