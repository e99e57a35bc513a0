package t3.eldanex.gui.aggregation.type;

/** TODO */
public class AggregationType {
}
