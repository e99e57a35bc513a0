/*
 * Represents a saved aggregation as a query node: the text and creation time go to the parent, and
 * the source kind is always AGGREGATION.
 */
package t3.eldanex.gui.aggregation.query;

import java.time.Instant;

import t3.eldanex.gui.bookmark.SourceKind;
import t3.eldanex.gui.queries.QueryNode;

/**
 * A saved aggregation pipeline (a shell script calling aggregate).
 */
public class AggregationQuery extends QueryNode {

    public AggregationQuery(String text, Instant created) {
        super(text, SourceKind.AGGREGATION, created);
    }
}
