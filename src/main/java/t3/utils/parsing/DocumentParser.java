/*
 * Static helpers that both delegate to JsonParsing.parseFilter, so queries and projections are
 * read the same way and declare the same JsonParseException2.
 */
package t3.utils.parsing;

import org.bson.Document;

import t3.utils.json.JsonParsing;

/**
 * Reads the query and projection documents users type (mongo shell JSON) into documents.
 */
public final class DocumentParser {

    private DocumentParser() {
    }

    /** A find query; blank text gives an empty document. */
    public static Document parseQuery(String text) throws JsonParseException2 {
        // Makes the same call as parseFilter below; the two methods differ only in name.
        return JsonParsing.parseFilter(text);
    }

    /** A filter-like document such as a projection; blank text gives an empty document. */
    public static Document parseFilter(String text) throws JsonParseException2 {
        return JsonParsing.parseFilter(text);
    }
}
