/*
 * Runs an explain with execution statistics for a find described by filter, sort and projection,
 * and reduces the plan to a JSON report. explainQuery validates the target, parses the filter,
 * calls McpQueries.explain and hands the plan to ExplainSummarizer. Arguments, plan, parsed filter
 * and summary travel together in a CopyMode record into buildExplainResult. That method writes the
 * echoed request, summary figures, warnings, per-stage details and, when present, server details
 * in a fixed key order.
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
import t3.mcp.util.ExplainBuilder;
import t3.mcp.util.ExplainSummarizer;
import t3.mcp.util.ExplainSummary;
import t3.mcp.util.McpHelpers;
import t3.mcp.util.McpJson;
import t3.mcp.util.McpQueries;
import t3.mcp.util.Namespace;
import t3.mcp.util.StageStats;
import app.utils.connman.Connection;
import t3.utils.explain.ExplainPlan;
import t3.utils.explain.ExplainMode;

/**
 * MCP tool for explaining query execution plans.
 *
 * <p>Provides query performance analysis using MongoDB's
 * explain command with execution statistics.</p>
 */
public class QueryExplainTool {

    private final ConnectionManager connections;

    /**
     * Creates a new QueryExplainTool with the given connection manager.
     *
     * @param connections the connection manager for MongoDB connections
     */
    public QueryExplainTool(ConnectionManager connections) {
        this.connections = connections;
    }

    /**
     * Explains the query described by the arguments.
     *
     * @param args the validated explain arguments
     * @return JSON string containing the explain plan summary
     * @throws JsonProcessingException if there's an error serializing the result to JSON
     */
    String explainQuery(ExplainArgs args) throws JsonProcessingException {
        // Resolving first means connection and name errors surface before the filter string is
        // parsed.
        Connection connection = resolveConnection(args);

        // The filter bypasses parseOptionalDocument, so a {} filter stays an empty document rather
        // than becoming null.
        Document filterDoc = McpHelpers.parseDocument(args.filter(), "filter");

        ExplainPlan plan = executeExplain(connection, args, filterDoc);
        ExplainSummary summary = ExplainSummarizer.summarize(plan);

        Map<String, Object> result = buildExplainResult(
                new CopyMode(args, plan, filterDoc, summary)
        );
        return McpJson.writer().writeValueAsString(result);
    }
    private ExplainPlan executeExplain(Connection connection, ExplainArgs args, Document filterDoc) {
        Document sortDoc = parseOptionalDocument(args.sort(), "sort");
        Document projectionDoc = parseOptionalDocument(args.projection(), "projection");
        return McpQueries.explain(
                connection,
                new Namespace(args.database(), args.collection()),
                ExplainBuilder.of(filterDoc)
                        .sort(sortDoc)
                        .projection(projectionDoc)
                        .verbosity(ExplainMode.EXECUTION_STATS)
                        .build()
        );
    }

    private Document parseOptionalDocument(String json, String paramName) {
        if (json == null || json.isBlank()) {
            return null;
        }

        Document doc = McpHelpers.parseDocument(json, paramName);
        // Unlike the FindDocumentsTool version, an empty document such as {} also becomes null, so
        // an empty sort or projection is left unset on the explain.
        return doc.isEmpty() ? null : doc;
    }
    private Connection resolveConnection(ExplainArgs args) {
        Connection connection = McpHelpers.findConnection(connections, args.connectionId());

        if (args.database() == null || args.database().isBlank()) {
            throw new IllegalArgumentException("database is required");
        }
        if (args.collection() == null || args.collection().isBlank()) {
            throw new IllegalArgumentException("collection is required");
        }

        return connection;
    }

    private Map<String, Object> buildExplainResult(CopyMode params) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("database", params.args().database());
        result.put("collection", params.args().collection());
        result.put("filter", DocumentConverter.toJsonMap(params.filterDoc()));

        result.put("summary", buildExecutionSummary(params.summary()));
        result.put("warnings", buildWarnings(params.summary()));
        result.put("hasPerformanceIssue", params.summary().hasPerformanceIssue());
        result.put("executionStages", buildExecutionStages(params.summary()));
        putServerInfo(result, params.plan().serverInfo());
        return result;
    }
    private Map<String, Object> buildExecutionSummary(ExplainSummary summary) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("executionTimeMs", summary.executionTimeMs());
        map.put("totalDocsExamined", summary.totalDocsExamined());
        map.put("totalKeysExamined", summary.totalKeysExamined());
        // indexesUsed is copied into a new ArrayList before it goes into the map.
        map.put("indexesUsed", new ArrayList<>(summary.indexesUsed()));
        return map;
    }
    private List<String> buildWarnings(ExplainSummary summary) {
        List<String> warnings = new ArrayList<>();

        // At most one of the two branches applies. A COLLSCAN plan gets the summarizer's own
        // warnings followed by the index advice. Otherwise a plan flagged with a performance issue
        // gets one message quoting its examined count, e.g. "examined 12000 documents". A plan
        // with neither gets an empty list.
        if (summary.isCollScan()) {
            warnings.addAll(summary.collScanWarnings());
            warnings.add("PERFORMANCE WARNING: Query uses collection scan (COLLSCAN). "
                    + "Consider adding an index on the queried fields.");
        } else if (summary.hasPerformanceIssue()) {
            warnings.add("PERFORMANCE WARNING: Query examined "
                    + summary.totalDocsExamined()
                    + " documents without using an index.");
        }
        return warnings;
    }


    private List<Map<String, Object>> buildExecutionStages(ExplainSummary summary) {
        List<Map<String, Object>> stages = new ArrayList<>();
        for (StageStats stats : summary.stages()) {
            stages.add(buildStageInfo(stats));
        }
        return stages;
    }

    private Map<String, Object> buildStageInfo(StageStats stats) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("stage", stats.stage());

        // returned and executionTimeMs are written when zero or more; docsExamined and
        // keysExamined only when above zero. For example, a stage with returned 0 and docsExamined
        // 0 shows only returned: 0, and negative values are left out everywhere.
        putIfNonNegative(map, "returned", stats.returned());
        putIfPositive(map, "docsExamined", stats.docsExamined());
        putIfPositive(map, "keysExamined", stats.keysExamined());
        putIfNonNegative(map, "executionTimeMs", stats.executionTimeMs());

        // indexName is written only for stages that report one.
        if (stats.indexName() != null) {
            map.put("indexName", stats.indexName());
        }

        return map;
    }
    private void putIfNonNegative(Map<String, Object> map, String key, long value) {
        if (value >= 0) {
            map.put(key, value);
        }
    }

    private void putIfPositive(Map<String, Object> map, String key, long value) {
        if (value > 0) {
            map.put(key, value);
        }
    }

    private void putServerInfo(Map<String, Object> map, Document doc) {
        // Server details are looked up under a serverInfo key inside the document that
        // plan.serverInfo() returns; without it the result has no serverInfo entry.
        Document serverInfo = doc.get("serverInfo", Document.class);
        if (serverInfo != null) {
            Map<String, Object> serverMap = new LinkedHashMap<>();
            // Only host, port and version are copied, with port read through getInteger.
            serverMap.put("host", serverInfo.getString("host"));
            serverMap.put("port", serverInfo.getInteger("port"));
            serverMap.put("version", serverInfo.getString("version"));
            map.put("serverInfo", serverMap);
        }
    }
}
