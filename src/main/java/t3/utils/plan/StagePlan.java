/*
 * Maps one operation document of an explain output to a Stage subclass. The "stage" entry, when
 * present, is switched on the server's stage names, and unknown names fall back to PipelineStage.
 * Without it, the first "$..." key is treated as an aggregation stage and dispatched by
 * ofAggregation, with unknown ones becoming NamedStage. Each result is built under the given
 * parent, so it reaches the root's namespace and stats.
 */
package t3.utils.plan;

import org.bson.Document;

import t3.utils.plan.stage.ChildFetchWrapper;
import t3.utils.plan.stage.CollectionScanStage;
import t3.utils.plan.stage.CollectionStage;
import t3.utils.plan.stage.CountScanWrapper;
import t3.utils.plan.stage.CountWrapper;
import t3.utils.plan.stage.DocumentFetchStage;
import t3.utils.plan.stage.ExchangeWrapper;
import t3.utils.plan.stage.FetchWrapper;
import t3.utils.plan.stage.GroupWrapper;
import t3.utils.plan.stage.IdLookupStage;
import t3.utils.plan.stage.IndexScanStage;
import t3.utils.plan.stage.IndexWrapper;
import t3.utils.plan.stage.LimitStage;
import t3.utils.plan.stage.LookupWrapper;
import t3.utils.plan.stage.MatchWrapper;
import t3.utils.plan.stage.NamedStage;
import t3.utils.plan.stage.PipelineStage;
import t3.utils.plan.stage.ProjectWrapper;
import t3.utils.plan.stage.ScanWrapper;
import t3.utils.plan.stage.ShardWrapper;
import t3.utils.plan.stage.SkipWrapper;
import t3.utils.plan.stage.SortStage;
import t3.utils.plan.stage.SortWrapper;
import t3.utils.plan.stage.UnwindWrapper;

/**
 * Builds the stage model of one stage of an explain output: the server's stage name (or the aggregation stage's
 * "$name") picks the stage class, which reads the stage's counters and estimates its cost.
 */
public final class StagePlan {

    private StagePlan() {
    }

    /** The model of the stage document under the plan or stage given. */
    public static Stage of(ParentStage parent, Document operation) {
        // The operation must not be null, since this first read would throw.
        String name = operation.getString("stage");
        // No "stage" entry means an aggregation stage or a wrapper without a name.
        if (name == null) {
            // Document order decides: the first "$..." key picks the class, for example {"$match":
            // {...}} gives MatchWrapper.
            for (String key : operation.keySet()) {
                if (key.startsWith("$")) {
                    return ofAggregation(parent, key, operation);
                }
            }
            // Neither a stage name nor a "$..." key gives the generic stage.
            return new PipelineStage(parent, operation);
        }
        switch (name) {
            case "COLLSCAN":
                return new CollectionScanStage(parent, operation);
            case "IXSCAN":
                return new IndexScanStage(parent, operation);
            case "FETCH":
                return new DocumentFetchStage(parent, operation);
            case "IDHACK":
            // The _id and express index lookups share one class.
            case "EXPRESS_IXSCAN":
            case "EXPRESS_CLUSTERED_IXSCAN":
                return new IdLookupStage(parent, operation);
            case "LIMIT":
                return new LimitStage(parent, operation);
            case "SORT":
                return new SortStage(parent, operation);
            case "SORT_KEY_GENERATOR":
                return new SortWrapper(parent, operation);
            case "SKIP":
                return new SkipWrapper(parent, operation);
            case "COUNT":
                return new CountWrapper(parent, operation);
            case "COUNT_SCAN":
                return new CountScanWrapper(parent, operation);
            case "GROUP":
                return new GroupWrapper(parent, operation);
            case "PROJECTION":
            // All four projection variants are modelled alike; {"stage": "PROJECTION_COVERED"}
            // gives ProjectWrapper.
            case "PROJECTION_SIMPLE":
            case "PROJECTION_DEFAULT":
            case "PROJECTION_COVERED":
                return new ProjectWrapper(parent, operation);
            // Shard merges and single-shard stages share ScanWrapper.
            case "SHARD_MERGE":
            case "SHARD_MERGE_SORT":
            case "SINGLE_SHARD":
                return new ScanWrapper(parent, operation);
            case "SHARDING_FILTER":
                return new ShardWrapper(parent, operation);
            // Index unions, intersections and merge sorts share one class.
            case "OR":
            case "SORT_MERGE":
            case "AND_HASH":
            case "AND_SORTED":
                return new IndexWrapper(parent, operation);
            // Both text stages use FetchWrapper.
            case "TEXT_MATCH":
            case "TEXT_OR":
                return new FetchWrapper(parent, operation);
            case "EXCHANGE":
                return new ExchangeWrapper(parent, operation);
            case "EQ_LOOKUP":
                return new LookupWrapper(parent, operation);
            case "UNWIND":
                return new UnwindWrapper(parent, operation);
            // Plan-selection stages share one class.
            case "SUBPLAN":
            case "CACHED_PLAN":
            case "MULTI_PLAN":
                return new ChildFetchWrapper(parent, operation);
            // Any other server stage name falls back to the generic stage.
            default:
                return new PipelineStage(parent, operation);
        }
    }

    /**
     * Picks the class for an aggregation stage by its "$name" key.
     */
    private static Stage ofAggregation(ParentStage parent, String name, Document operation) {
        switch (name) {
            case "$cursor":
                return new CollectionStage(parent, operation);
            case "$match":
                return new MatchWrapper(parent, operation);
            // $lookup and $unwind use the same classes as EQ_LOOKUP and UNWIND.
            case "$lookup":
                return new LookupWrapper(parent, operation);
            case "$unwind":
                return new UnwindWrapper(parent, operation);
            case "$project":
                return new ProjectWrapper(parent, operation);
            case "$group":
                return new GroupWrapper(parent, operation);
            default:
                // The key itself, "$addFields" for example, is passed on as the stage's name.
                return new NamedStage(parent, name, operation);
        }
    }
}
