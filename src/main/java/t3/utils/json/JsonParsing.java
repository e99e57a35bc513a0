/*
 * Turns typed filter and update text into BSON Documents. Both go through parse, which first runs
 * the JsonParser2 check so that errors come with a position, then decodes the text with the
 * driver's DocumentCodec. Updates can also be held to top-level keys that are operators.
 */
package t3.utils.json;

import org.bson.Document;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.DocumentCodec;
import org.bson.json.JsonReader;

import t3.utils.parsing.JsonParseException2;
import t3.utils.shell.json.parser.JsonParser2;

/**
 * Reads the filter and update documents users type (mongo shell JSON).
 */
public final class JsonParsing {

    private JsonParsing() {
    }

    /** A filter; blank text means all documents. */
    public static Document parseFilter(String text) throws JsonParseException2 {
        return parse(text, true);
    }

    /**
     * An update document.
     *
     * @param requireOperators when true, every top-level key must be an update operator ($set, ...)
     */
    public static Document parseUpdate(String text, boolean requireOperators) throws JsonParseException2 {
        Document update = parse(text, false);
        if (requireOperators) {
            for (String key : update.keySet()) {
                // Only top-level keys are checked: {"$set": {"a": 1}} passes, while {"a": 1}
                // throws.
                if (!key.startsWith("$")) {
                    throw new JsonParseException2("Update field '" + key + "' is no update operator such as $set", 0, 1, 1);
                }
            }
        }
        return update;
    }

    private static Document parse(String text, boolean allowEmpty) throws JsonParseException2 {
        new JsonParser2().validate(text, allowEmpty, false);
        // Blank text that the check lets through becomes an empty Document, which as a filter
        // matches every document.
        if (text == null || text.isBlank()) {
            return new Document();
        }
        return new DocumentCodec().decode(new JsonReader(text), DecoderContext.builder().build());
    }
}
