package t3.mcp.util;

/**
 * The counters of one stage of an explain plan; a counter the plan does not report is -1.
 */
public record StageStats(String stage, long returned, long docsExamined, long keysExamined, long executionTimeMs,
        String indexName) {
}
