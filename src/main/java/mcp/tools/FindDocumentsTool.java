/*
 * Runs a bounded MongoDB find for an MCP request and returns the documents plus metadata as JSON.
 * findDocuments checks the connection and names, parses filter, sort and projection, clamps the
 * limit and defaults skip. It then runs the query through McpQueries with a fixed timeout.
 * toResultPage measures each result's BSON size and replaces any document over the cap with a
 * field-trimmed copy, counting how many were trimmed. buildFindResponse assembles the request
 * echo, metadata, guardrail constants and documents into one ordered map.
 */
package mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.RawBsonDocument;
import org.bson.codecs.DocumentCodec;
import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionManager;
import t3.mcp.util.DocumentConverter;
import t3.mcp.util.McpHelpers;
import t3.mcp.util.McpJson;
import t3.mcp.util.McpQueries;
import t3.mcp.util.Namespace;
import t3.mcp.util.Paging;
import t3.mcp.util.SampleQueryBuilder;
import t3.mcp.util.TreeSectionBuilder;
import app.utils.connman.Connection;

/**
 * MCP tool that exposes document search via MongoDB queries.
 */
public class FindDocumentsTool {

    /**
     * Upper bound on returned documents; also the limit applied when none or zero is requested.
     */
    private static final int MAX_DOCUMENTS = 50;
    /**
     * Cap on a document's encoded BSON size, 4096 bytes. The "exceeded 4KB" note in buildMetadata
     * is literal text and has to follow any change here.
     */
    private static final int MAX_DOCUMENT_SIZE_BYTES = 4 * 1024;
    private static final int TIMEOUT_SECONDS = 30;
    /**
     * Room held back below the cap when trimming: kept fields must estimate under 4096 - 150 =
     * 3946.
     */
    private static final int SIZE_SLACK_BYTES = 150;

    private final ConnectionManager connections;
    private final ObjectMapper objectMapper;

    public FindDocumentsTool(ConnectionManager connections) {
        this.connections = connections;
        // The shared mapper is used here only to estimate JSON sizes during truncation.
        this.objectMapper = McpJson.mapper();
    }

    String findDocuments(FindArgs args) throws JsonProcessingException {
        Connection connection = validateAndGetConnection(args);
        // The filter always goes through parseDocument, while sort and projection below become
        // null when blank.
        Document filterDoc = McpHelpers.parseDocument(args.query().filter(), "filter");
        Document sortDoc = parseOptionalDocument(args.query().sort(), "sort");
        Document projectionDoc = parseOptionalDocument(args.query().projection(), "projection");

        int effectiveLimit = effectiveLimit(args.paging());
        // A null skip becomes 0 for the query, but toResultPage receives the raw paging, so
        // metadata sees the unmodified skip.
        int effectiveSkip = args.paging().skip() != null ? args.paging().skip() : 0;

        List<Document> documents = McpQueries.find(
                connection,
                new Namespace(args.database(), args.collection()),
                SampleQueryBuilder.of(filterDoc)
                        .sort(sortDoc)
                        .projection(projectionDoc)
                        .paging(new Paging(
                                effectiveSkip,
                                effectiveLimit))
                        .timeout(new TreeSectionBuilder(TIMEOUT_SECONDS))
                        .build()
        );

        // The limit passed on is the effective one, so metadata reports what was applied; for
        // example, a request for 200 reports 50.
        Map<String, Object> result = buildFindResponse(
                args,
                filterDoc,
                toResultPage(documents, args.paging(), effectiveLimit)
        );
        return McpJson.writer().writeValueAsString(result);
    }

    private Connection validateAndGetConnection(FindArgs args) {
        Connection connection = McpHelpers.findConnection(connections, args.connectionId());
        requireNonBlank(args.database(), "database");
        requireNonBlank(args.collection(), "collection");
        return connection;
    }

    private static void requireNonBlank(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(fieldName + " is required");
        }
    }

    /**
     * Examples: null or 0 gives 50, 10 gives 10, 200 gives 50, and -1 throws
     * IllegalArgumentException before any query runs.
     */
    private int effectiveLimit(PagingArgs paging) {
        Integer requested = paging.limit();
        if (requested == null) {
            return MAX_DOCUMENTS;
        }
        if (requested < 0) {
            throw new IllegalArgumentException("limit must not be negative");
        }
        if (requested == 0) {
            return MAX_DOCUMENTS;
        }
        return Math.min(requested, MAX_DOCUMENTS);
    }

    /**
     * Parses an optional document from a JSON string.
     * Returns null if the string is null or blank.
     *
     * @param json the JSON string to parse, or null
     * @param paramName the parameter name for error messages
     * @return the parsed document, or null if json is null/blank
     */
    private Document parseOptionalDocument(String json, String paramName) {
        if (json == null || json.isBlank()) {
            return null;
        }
        return McpHelpers.parseDocument(json, paramName);
    }

    ConfigTreeView toResultPage(List<Document> docs, PagingArgs params, int fetchLimit)
            throws JsonProcessingException {
        List<Map<String, Object>> documents = new ArrayList<>(docs.size());
        int totalTruncated = 0;

        for (Document doc : docs) {
            // Encoded BSON size in bytes
            int size = new RawBsonDocument(doc, new DocumentCodec()).getByteBuffer().remaining();
            if (size > MAX_DOCUMENT_SIZE_BYTES) {
                Map<String, Object> truncatedDoc = truncateDocument(
                        DocumentConverter.toJsonMap(doc),
                        MAX_DOCUMENT_SIZE_BYTES
                );
                totalTruncated++;
                documents.add(truncatedDoc);
            } else {
                documents.add(DocumentConverter.toJsonMap(doc));
            }
        }

        // skip here is params.skip(), which may be null; buildMetadata checks for that.
        return new ConfigTreeView(
                documents,
                fetchLimit,
                params.skip(),
                totalTruncated
        );
    }

    private Map<String, Object> buildFindResponse(FindArgs args, Document filterDoc, ConfigTreeView result) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("database", args.database());
        response.put("collection", args.collection());
        // The echoed filter is the parsed document converted back to a map, not the caller's input
        // string.
        response.put("filter", DocumentConverter.toJsonMap(filterDoc));
        response.put("metadata", buildMetadata(result));
        response.put("guardrails", buildGuardrailsMetadata());
        response.put("documents", result.documents());
        return response;
    }

    private Map<String, Object> buildMetadata(ConfigTreeView result) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("count", result.documents().size());
        metadata.put("limit", result.limit());
        // skip appears only when positive, and truncatedDocuments plus note only when at least one
        // document was trimmed. count is the number actually returned, which can be below limit.
        if (result.skip() != null && result.skip() > 0) {
            metadata.put("skip", result.skip());
        }
        if (result.truncatedCount() > 0) {
            metadata.put("truncatedDocuments", result.truncatedCount());
            metadata.put("note", "Some documents exceeded 4KB and were truncated");
        }
        return metadata;
    }

    private Map<String, Object> buildGuardrailsMetadata() {
        Map<String, Object> guardrails = new LinkedHashMap<>();
        guardrails.put("maxDocuments", MAX_DOCUMENTS);
        guardrails.put("maxDocumentSizeBytes", MAX_DOCUMENT_SIZE_BYTES);
        guardrails.put("timeoutSeconds", TIMEOUT_SECONDS);
        return guardrails;
    }

    /**
     * Truncates a document that exceeds the size limit.
     *
     * @param document the document to truncate
     * @param maxSize the maximum size in bytes
     * @return a truncated document with metadata
     */
    private Map<String, Object> truncateDocument(Map<String, Object> document, int maxSize) {
        Map<String, Object> truncated = new LinkedHashMap<>();

        // Always include _id if present
        if (document.containsKey("_id")) {
            truncated.put("_id", document.get("_id"));
        }

        int currentSize = estimateSize(truncated);
        int includedFields = 0;

        // Fields are taken in map order, and the loop stops at the first one that does not fit, so
        // a smaller later field is never tried. For example, with currentSize 30 and fields
        // estimated at 3000 then 1000, the first is kept (3030 < 3946) and the second ends the
        // loop (4030).
        for (Map.Entry<String, Object> entry : document.entrySet()) {
            if ("_id".equals(entry.getKey())) {
                continue; // Already added
            }

            int entrySize = estimateEntrySize(entry);
            if (currentSize + entrySize < maxSize - SIZE_SLACK_BYTES) {
                truncated.put(entry.getKey(), entry.getValue());
                currentSize += entrySize;
                includedFields++;
            } else {
                break; // Stop adding fields when approaching size limit
            }
        }

        // Add metadata about truncation
        truncated.put("_truncated", true);
        // _originalFieldCount includes _id, while _includedFieldCount counts only loop-added
        // fields, so the two differ by one even when every other field fit.
        truncated.put("_originalFieldCount", document.size());
        truncated.put("_includedFieldCount", includedFields);

        return truncated;
    }

    /**
     * Estimates the size contribution of a single field entry when JSON-serialized.
     * Uses a heuristic for simple values and serialization for all others.
     *
     * @param entry the map entry to estimate
     * @return estimated size in bytes
     */
    private int estimateEntrySize(Map.Entry<String, Object> entry) {
        String key = entry.getKey();
        Object value = entry.getValue();
        // Each key is charged its length plus 5 characters. For example, "name" -> "Alice" costs
        // 4+5+5+2 = 16, "age" -> 123 costs 3+5+3 = 11, and any Boolean costs 5 whether true or
        // false.
        int keySize = key.length() + 5;
        if (value == null) {
            return keySize + 4; // "null"
        }
        if (value instanceof String) {
            return keySize + ((String) value).length() + 2; // quotes
        }
        if (value instanceof Number) {
            return keySize + value.toString().length();
        }
        if (value instanceof Boolean) {
            return keySize + 5; // "false" is longest
        }
        // Maps, lists and other values are serialized in full to measure them. If that fails, 100
        // is charged instead and the failure is only logged at debug level.
        try {
            String serialized = objectMapper.writeValueAsString(value);
            return keySize + serialized.length();
        } catch (JsonProcessingException e) {
            Logger.debug("Failed to serialize entry '{}' for size estimation, using conservative estimate", key);
            return keySize + 100;
        }
    }

    /**
     * Estimates the serialized size of an object as the length of its JSON form.
     *
     * @param object the object to estimate
     * @return estimated size in bytes (fallback to conservative estimate if serialization fails)
     */
    private int estimateSize(Object object) {
        // Gives the starting size as the JSON length of the map holding just _id, e.g. 2 for {}
        // when there is no _id; a serialization failure counts as 1000.
        try {
            String json = objectMapper.writeValueAsString(object);
            return json.length();
        } catch (JsonProcessingException e) {
            Logger.debug("Failed to serialize object for size estimation, using conservative estimate of 1000 bytes");
            return 1000;
        }
    }
}
