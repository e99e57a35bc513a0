/*
 * Reads a collection's index definitions and reports each as a simplified JSON description.
 * listIndexes validates the request and fetches the raw index documents through McpQueries.
 * buildIndexList then turns each document into an ordered map through describeIndex, whose helpers
 * each add keys only when the matching option is present. The RawIndexes and IndexListing records
 * carry the documents and the result between steps, and buildIndexResponse lays out database,
 * collection, the index list and its count.
 */
package mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import app.utils.connman.ConnectionManager;
import t3.mcp.util.DocumentConverter;
import t3.mcp.util.McpHelpers;
import t3.mcp.util.McpJson;
import t3.mcp.util.McpQueries;
import t3.mcp.util.Namespace;
import app.utils.connman.Connection;

/**
 * MCP tool for listing indexes on a collection.
 *
 * <p>Retrieves index definitions including keys, uniqueness,
 * and special index types.</p>
 */
public class ListIndexesTool {

    private final ConnectionManager connections;

    /**
     * Creates a new ListIndexesTool with the given connection manager.
     *
     * @param connections the connection manager for MongoDB connections
     */
    public ListIndexesTool(ConnectionManager connections) {
        this.connections = connections;
    }

    /**
     * Lists the indexes of the collection named by the arguments.
     *
     * @param args the validated list indexes arguments
     * @return JSON string containing the list of indexes
     * @throws JsonProcessingException if there's an error serializing the result to JSON
     */
    String listIndexes(ListIndexesArgs args) throws JsonProcessingException {
        // The connection lookup happens before the name checks, so its failure surfaces first,
        // then database, then collection.
        Connection connection = McpHelpers.findConnection(connections, args.connectionId());
        requireDatabase(args.database());
        requireCollection(args.collection());

        List<Document> indexes = McpQueries.listIndexes(connection, new Namespace(args.database(), args.collection()));
        IndexListing index = buildIndexList(new RawIndexes(indexes, args.database(), args.collection()));
        return McpJson.writer().writeValueAsString(buildIndexResponse(index));
    }
    private void requireDatabase(String database) {
        if (database == null || database.isBlank()) {
            throw new IllegalArgumentException("database is required");
        }
    }

    private void requireCollection(String collection) {
        if (collection == null || collection.isBlank()) {
            throw new IllegalArgumentException("collection is required");
        }
    }
    private IndexListing buildIndexList(RawIndexes params) {
        List<Map<String, Object>> indexes = new ArrayList<>(params.documents().size());
        for (Document doc : params.documents()) {
            indexes.add(describeIndex(doc));
        }
        // count equals the number of raw documents, since describeIndex is called for every one
        // and none are skipped.
        return new IndexListing(
                params.database(),
                params.collection(),
                indexes,
                indexes.size()
        );
    }

    private Map<String, Object> buildIndexResponse(IndexListing params) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("database", params.database());
        result.put("collection", params.collection());
        result.put("indexes", params.indexes());
        result.put("count", params.count());
        return result;
    }

    private Map<String, Object> describeIndex(Document doc) {
        Map<String, Object> indexInfo = new LinkedHashMap<>();
        // Keys are added in a fixed order: name, key and type, flags, TTL, partial filter,
        // collation, wildcard projection. Any option missing from the index document is left out
        // rather than written as null.
        indexInfo.put("name", doc.getString("name"));

        putKeyAndType(doc, indexInfo);
        putIndexFlags(doc, indexInfo);
        putTtl(doc, indexInfo);
        putDocumentField(doc, indexInfo, "partialFilterExpression");
        putCollation(doc, indexInfo);
        putDocumentField(doc, indexInfo, "wildcardProjection");

        return indexInfo;
    }

    private void putKeyAndType(Document doc, Map<String, Object> target) {
        Document key = doc.get("key", Document.class);
        // Without a key sub-document, neither key nor type is written.
        if (key != null) {
            target.put("key", describeKey(key));
            target.put("type", indexType(key));
        }
    }

    private Map<String, Object> describeKey(Document key) {
        Map<String, Object> keyInfo = new LinkedHashMap<>(key.size());
        for (Map.Entry<String, Object> entry : key.entrySet()) {
            String field = entry.getKey();
            Object direction = entry.getValue();

            // Numeric directions compare by intValue, so 1, 1L and 1.0 all become "ascending" and
            // -1 "descending". Other numbers such as 2 keep their original value, and strings such
            // as "text" pass through unchanged.
            if (direction instanceof Number dir) {
                int value = dir.intValue();
                keyInfo.put(field, value == 1 ? "ascending" : value == -1 ? "descending" : direction);
            } else {
                keyInfo.put(field, direction);
            }
        }
        return keyInfo;
    }

    private void putIndexFlags(Document doc, Map<String, Object> target) {
        // Only a stored true adds a flag; false or absent leaves the key out, so readers must
        // treat a missing flag as false.
        if (Boolean.TRUE.equals(doc.getBoolean("unique"))) {
            target.put("unique", true);
        }
        if (Boolean.TRUE.equals(doc.getBoolean("sparse"))) {
            target.put("sparse", true);
        }
        if (Boolean.TRUE.equals(doc.getBoolean("hidden"))) {
            target.put("hidden", true);
        }
    }

    private void putTtl(Document doc, Map<String, Object> target) {
        Object ttl = doc.get("expireAfterSeconds");
        // Any non-null expireAfterSeconds, including 0, marks the index as TTL and is copied as
        // stored.
        if (ttl != null) {
            target.put("expireAfterSeconds", ttl);
            target.put("isTTL", true);
        }
    }

    private void putDocumentField(Document doc, Map<String, Object> target, String field) {
        Document value = doc.get(field, Document.class);
        if (value != null) {
            target.put(field, DocumentConverter.toJsonMap(value));
        }
    }

    private void putCollation(Document doc, Map<String, Object> target) {
        Document collation = doc.get("collation", Document.class);
        if (collation == null) {
            return;
        }
        Map<String, Object> collationInfo = new LinkedHashMap<>();
        // Only locale and, when present, strength are copied; any other collation option is
        // dropped.
        collationInfo.put("locale", collation.getString("locale"));
        if (collation.containsKey("strength")) {
            collationInfo.put("strength", collation.getInteger("strength"));
        }
        target.put("collation", collationInfo);
    }

    /**
     * Examples: {a: 1} gives "single", {a: 1, b: -1} "compound", and {"$**": 1} or {"tags.$**": 1}
     * "wildcard". {content: "text"} gives "text", and an empty key gives "unknown". A
     * string-valued field wins over the wildcard check because findSpecialType runs first.
     */
    private String indexType(Document key) {
        if (key == null || key.isEmpty()) {
            return "unknown";
        }
        String specialType = findSpecialType(key);
        if (specialType != null) {
            return specialType;
        }
        for (String fieldName : key.keySet()) {
            if (fieldName.contains("$**")) {
                return "wildcard";
            }
        }
        return key.size() == 1 ? "single" : "compound";
    }

    private String findSpecialType(Document key) {
        // Returns the first string value in key order. The listed cases map to themselves and the
        // default returns the string too, so any string direction becomes the type.
        for (Object value : key.values()) {
            if (value instanceof String type) {
                return switch (type) {
                    case "text" -> "text";
                    case "2dsphere" -> "2dsphere";
                    case "2d" -> "2d";
                    case "hashed" -> "hashed";
                    default -> type;
                };
            }
        }
        return null;
    }
}
