/*
 * Converts a BSON Document to an ordered Java map: the BSON library writes it as relaxed Extended
 * JSON, and the shared Jackson mapper reads that text back into a LinkedHashMap, so field order
 * survives. A null document gives a new empty map, and a failure becomes an IllegalStateException.
 */
package t3.mcp.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Turns BSON documents into plain JSON maps (relaxed Extended JSON: ObjectIds as {"$oid"}, dates as {"$date"}), the
 * form in which the MCP tools hand documents to the client.
 */
public final class DocumentConverter {

    private static final JsonWriterSettings SETTINGS = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();
    /**
     * Asking for LinkedHashMap rather than Map keeps the field order of the document.
     */
    private static final TypeReference<LinkedHashMap<String, Object>> MAP_TYPE = new TypeReference<>() {
    };

    private DocumentConverter() {
    }

    /** The document as an insertion-ordered JSON map; an empty map for null. */
    public static Map<String, Object> toJsonMap(Document document) {
        if (document == null) {
            return new LinkedHashMap<>();
        }
        try {
            return McpJson.mapper().readValue(document.toJson(SETTINGS), MAP_TYPE);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Document cannot be converted to JSON: " + e.getOriginalMessage(), e);
        }
    }
}
