/*
 * Samples up to 50 documents of one collection and returns them as one JSON string.
 * sampleDocuments finds the connection, normalises the requested size and method, then runs either
 * a $sample aggregation (random) or a plain find (first, last, all). Every returned document is
 * converted to a JSON map and wrapped with the database, collection, method name and count. The
 * aggregation and every find share the 30-second timeout constant.
 */
package mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bson.Document;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionManager;
import t3.mcp.util.DocumentConverter;
import t3.mcp.util.McpHelpers;
import t3.mcp.util.McpJson;
import t3.mcp.util.McpQueries;
import t3.mcp.util.Namespace;
import t3.mcp.util.Paging;
import t3.mcp.util.SampleQueryBuilder;
import t3.mcp.util.TreeSectionBuilder;
import t3.sampling.SampleMethod;

/**
 * MCP tool that samples documents of a collection (random, first, last or all, at most 50) so a client can see the
 * shape of its data.
 */
public class SampleDocumentsTool {

    private static final int DEFAULT_SAMPLE_SIZE = 10;
    private static final int MAX_SAMPLE_SIZE = 50;
    private static final int TIMEOUT_SECONDS = 30;

    private final ConnectionManager connections;

    public SampleDocumentsTool(ConnectionManager connections) {
        this.connections = connections;
    }

    String sampleDocuments(SamplingSpec spec) throws JsonProcessingException {
        Connection connection = McpHelpers.findConnection(connections, spec.connectionId());
        Namespace ns = new Namespace(spec.database(), spec.collection());
        // A null or 0 size becomes 10, a negative one throws, and anything larger is capped, so a
        // request for 80 yields 50.
        int size = sampleSize(spec.sampleSize());
        SampleMethod method = method(spec.sampleMethod());
        // The sizes differ by method: ALL_DOCS ignores the requested size and always asks for
        // MAX_SAMPLE_SIZE, so "all" still returns at most 50 documents.
        List<Document> documents = switch (method) {
            case RANDOM_DOCS -> McpQueries.aggregate(connection, ns,
                    List.of(new Document("$sample", new Document("size", size))), TIMEOUT_SECONDS);
            case FIRST_DOCS -> find(connection, ns, null, size);
            // Sorting on $natural descending returns documents in reverse natural order, so the
            // limit keeps the last ones.
            case LAST_DOCS -> find(connection, ns, new Document("$natural", -1), size);
            case ALL_DOCS -> find(connection, ns, null, MAX_SAMPLE_SIZE);
        };
        List<Map<String, Object>> converted = new ArrayList<>(documents.size());
        for (Document doc : documents) {
            converted.add(DocumentConverter.toJsonMap(doc));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("database", ns.database());
        result.put("collection", ns.collection());
        result.put("sampleMethod", method.name());
        // The count is the number actually returned, which can be below the requested size when
        // the collection holds fewer documents.
        result.put("count", converted.size());
        result.put("documents", converted);
        return McpJson.writer().writeValueAsString(result);
    }

    /**
     * Runs with an empty filter and skip 0; a null sort means the find has no sort at all (the
     * FIRST_DOCS and ALL_DOCS cases).
     */
    private static List<Document> find(Connection connection, Namespace ns, Document sort, int limit) {
        return McpQueries.find(connection, ns, SampleQueryBuilder.of(new Document()).sort(sort)
                .paging(new Paging(0, limit)).timeout(new TreeSectionBuilder(TIMEOUT_SECONDS)).build());
    }

    private static int sampleSize(Integer requested) {
        if (requested == null || requested == 0) {
            return DEFAULT_SAMPLE_SIZE;
        }
        // Zero was already mapped to the default, so only negative sizes reach this check.
        if (requested < 0) {
            throw new IllegalArgumentException("sampleSize must not be negative");
        }
        return Math.min(requested, MAX_SAMPLE_SIZE);
    }

    private static SampleMethod method(String name) {
        if (name == null || name.isBlank()) {
            return SampleMethod.RANDOM_DOCS;
        }
        try {
            // Trimming and upper-casing with Locale.ROOT lets " first_docs " match FIRST_DOCS and
            // keeps locale-specific case rules from changing letters.
            return SampleMethod.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // The enum's own exception is replaced by one that lists the accepted names.
            throw new IllegalArgumentException("sampleMethod must be one of RANDOM_DOCS, FIRST_DOCS, LAST_DOCS, ALL_DOCS");
        }
    }
}
