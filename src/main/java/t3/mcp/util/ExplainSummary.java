package t3.mcp.util;

import java.util.List;

/**
 * What an explain plan says about a query: totals, the indexes used, the stages in execution order (root first) and
 * whether it scanned the whole collection.
 */
public record ExplainSummary(long executionTimeMs, long totalDocsExamined, long totalKeysExamined, long returned,
        List<String> indexesUsed, List<StageStats> stages, boolean isCollScan, List<String> collScanWarnings,
        boolean hasPerformanceIssue) {
}
