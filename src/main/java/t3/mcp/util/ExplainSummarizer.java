/*
 * Flattens the root stage of an explain result and all its inputs into a depth-first list of
 * StageStats. From that list and the executionStats totals it derives the indexes used, whether a
 * COLLSCAN occurs, warnings and a performance flag, all returned as an ExplainSummary.
 */
package t3.mcp.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;

import t3.utils.explain.ExplainPlan;

/** Reads the stage tree and totals out of an explain result (queryPlanner and, when present, executionStats). */
public final class ExplainSummarizer {

    /** Above this ratio of examined to returned documents a query counts as inefficient. */
    private static final long EXAMINED_PER_RETURNED_LIMIT = 10;

    private ExplainSummarizer() {
    }

    public static ExplainSummary summarize(ExplainPlan plan) {
        Document explain = plan.getDocument();
        Document stats = explain.get("executionStats", Document.class);
        // executionStages carries real counts; without executionStats only the planner's
        // winningPlan is read, and the stage counts come out as -1.
        Document root = stats != null ? stats.get("executionStages", Document.class) : null;
        if (root == null) {
            Document planner = explain.get("queryPlanner", Document.class);
            root = planner != null ? planner.get("winningPlan", Document.class) : null;
        }
        List<StageStats> stages = new ArrayList<>();
        if (root != null) {
            collect(root, stages);
        }
        Set<String> indexes = new LinkedHashSet<>();
        boolean collScan = false;
        for (StageStats stage : stages) {
            if (stage.indexName() != null) {
                indexes.add(stage.indexName());
            }
            // One COLLSCAN anywhere in the tree marks the whole query.
            collScan |= "COLLSCAN".equals(stage.stage());
        }
        // Totals are -1 when the explain has no executionStats.
        long time = stats != null ? number(stats, "executionTimeMillis") : -1;
        long docs = stats != null ? number(stats, "totalDocsExamined") : -1;
        long keys = stats != null ? number(stats, "totalKeysExamined") : -1;
        long returned = stats != null ? number(stats, "nReturned") : -1;

        List<String> warnings = new ArrayList<>();
        if (collScan && docs > 0) {
            warnings.add("The collection scan examined " + docs + " documents to return " + Math.max(returned, 0) + ".");
        }
        // Only the root stage is checked for SORT, and only when a collection scan also occurred.
        if (collScan && !stages.isEmpty() && "SORT".equals(stages.get(0).stage())) {
            warnings.add("The results are sorted in memory; an index on the sort fields would avoid it.");
        }
        // E.g. no index, 500 examined and 20 returned: 500 > 10 × 20 = 200, so the query is
        // inefficient; with 0 returned the divisor is 1, so more than 10 examined is enough.
        boolean inefficient = indexes.isEmpty() && docs > 0
                && docs > EXAMINED_PER_RETURNED_LIMIT * Math.max(returned, 1);
        // Docs and keys are clamped to 0, but time and returned may stay -1.
        return new ExplainSummary(time, Math.max(docs, 0), Math.max(keys, 0), returned, List.copyOf(indexes),
                List.copyOf(stages), collScan, List.copyOf(warnings), collScan || inefficient);
    }

    /** Adds the stage and then its inputs, depth first. */
    private static void collect(Document stage, List<StageStats> out) {
        // Some stages wrap their plan in queryPlan; the wrapped plan is read instead.
        Document node = stage.get("queryPlan", Document.class) != null ? stage.get("queryPlan", Document.class) : stage;
        Object index = node.get("indexName");
        out.add(new StageStats(String.valueOf(node.getOrDefault("stage", "UNKNOWN")), number(node, "nReturned"),
                number(node, "docsExamined"), number(node, "keysExamined"), number(node, "executionTimeMillisEstimate"),
                index == null ? null : index.toString()));
        Document input = node.get("inputStage", Document.class);
        if (input != null) {
            collect(input, out);
        }
        // Stages with several inputs list them in inputStages; each is walked in order, after any
        // inputStage.
        if (node.get("inputStages") instanceof List<?> inputs) {
            for (Object child : inputs) {
                if (child instanceof Document doc) {
                    collect(doc, out);
                }
            }
        }
    }

    private static long number(Document doc, String key) {
        // Missing or non-numeric values read as -1; longValue truncates fractional numbers.
        return doc.get(key) instanceof Number n ? n.longValue() : -1;
    }
}
