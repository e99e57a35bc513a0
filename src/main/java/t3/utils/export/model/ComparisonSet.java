/*
 * Keeps a comparison unit in two forms: the saved map and a ComparisonDefinition built lazily from
 * it. The map constructor stores only the map. The first getSet call builds the definition, and
 * from then on the live definition is what copy and toMap use. toMap wraps the current map under
 * "comparisonSet" with the type tag, and fromMap unwraps it.
 */
package t3.utils.export.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import t3.compare.ui.ComparisonDefinition;
import t3.tasks.SerializerFactory;

/**
 * The saved unit of a Data Compare &amp; Sync task ("DCSUnit"): its collection pairs with their options and the
 * source and target connections. It is kept in its saved (map) form, so tasks store no widgets; the live set of
 * pairs is built from it on first use.
 */
public class ComparisonSet {

    public static final String UNIT_TYPE = "DCSUnit";

    private final Map saved;
    /**
     * Transient, so Java serialization skips it; getSet rebuilds it from saved when needed.
     */
    private transient ComparisonDefinition set;

    public ComparisonSet(ComparisonDefinition set) {
        // A null definition becomes an empty one, and its map is taken at once as the saved form.
        this.set = set == null ? new ComparisonDefinition() : set;
        this.saved = this.set.toMap();
    }

    private ComparisonSet(Map saved) {
        // A null map gets the map of an empty definition.
        this.saved = saved == null ? new ComparisonDefinition().toMap() : saved;
    }

    /** The pairs and connections (live: changes made to it are kept). */
    public ComparisonDefinition getSet() {
        if (set == null) {
            set = ComparisonDefinition.fromMap(saved);
        }
        return set;
    }

    public ComparisonDefinition getComparisonSet() {
        return getSet();
    }

    public List<UUID> getSourceIds() {
        return getSet().getSourceIds();
    }

    public List<UUID> getTargetIds() {
        return getSet().getTargetIds();
    }

    /** A copy of the unit as it is now, in its saved form. */
    public ComparisonSet copy() {
        return new ComparisonSet(currentMap());
    }

    public String getDescription() {
        return getSet().getDescription();
    }

    private Map currentMap() {
        // Before the first getSet, the saved map is returned as is; after it, a fresh map of the
        // live definition is returned, so edits are included.
        return set == null ? saved : set.toMap();
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("type", UNIT_TYPE);
        map.put("comparisonSet", currentMap());
        return map;
    }

    public static ComparisonSet fromMap(Map map) {
        // A null map, or one without a "comparisonSet" entry, gives an empty unit.
        return new ComparisonSet(map == null ? null : (Map) map.get("comparisonSet"));
    }

    /** Reads a saved unit of the given type (e.g. "DCSUnit"). */
    public static Object deserialize(String type, Map map) {
        return SerializerFactory.deserialize(type, map);
    }
}
