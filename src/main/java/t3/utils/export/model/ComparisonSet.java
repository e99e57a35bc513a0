package t3.utils.export.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import t3.compare.ui.ComparisonDefinition;
import t3.tasks.SerializerFactory;

/**
 * The saved unit of a Data Compare &amp; Sync task ("DCSUnit"): its collection pairs with their options and the
 * source and target connections, in the form tasks and tab states store.
 */
public class ComparisonSet {

    public static final String UNIT_TYPE = "DCSUnit";

    private final ComparisonDefinition set;

    public ComparisonSet(ComparisonDefinition set) {
        this.set = set == null ? new ComparisonDefinition() : set;
    }

    /** The pairs and connections. */
    public ComparisonDefinition getSet() {
        return set;
    }

    public ComparisonDefinition getComparisonSet() {
        return set;
    }

    public List<java.util.UUID> getSourceIds() {
        return set.getSourceIds();
    }

    public List<java.util.UUID> getTargetIds() {
        return set.getTargetIds();
    }

    public ComparisonSet copy() {
        return new ComparisonSet(set.copy());
    }

    public String getDescription() {
        return set.getDescription();
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("type", UNIT_TYPE);
        map.put("comparisonSet", set.toMap());
        return map;
    }

    public static ComparisonSet fromMap(Map map) {
        return new ComparisonSet(ComparisonDefinition.fromMap(map == null ? null : (Map) map.get("comparisonSet")));
    }

    /** Reads a saved unit of the given type (e.g. "DCSUnit"). */
    public static Object deserialize(String type, Map map) {
        return SerializerFactory.deserialize(type, map);
    }
}
