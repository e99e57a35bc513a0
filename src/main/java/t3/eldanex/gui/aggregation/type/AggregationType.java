/*
 * Supplies the fixed type id of saved aggregations through a static accessor, and the private
 * constructor keeps the class from being instantiated.
 */
package t3.eldanex.gui.aggregation.type;

/**
 * The resource type of saved aggregation queries, identified by its type id in bookmarks and
 * shared resources.
 */
public final class AggregationType {

    private static final String TYPE_ID = "aggregation";

    private AggregationType() {
    }

    public static String typeId() {
        return TYPE_ID;
    }
}
