/*
 * Describes where imported documents go: a connection id, database and collection, the insertion
 * mode, and a data masking unit bound to that database and collection. A target round-trips
 * through a plain map: toMap writes the keys that the map constructor and fromMap read back, with
 * the masking unit nested under dmUnit. copy gives a second target with the same values.
 */
package t3.utils.export.units;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TargetSettings;
import t3.utils.export.InsertionMode;

/**
 * The collection an import writes to (a SQL import unit, a collection import pair, a JSON import
 * operation), how existing documents are treated and the data masking applied on the way.
 */
public class TargetSpec {

    private UUID connectionId;
    private String database;
    private String collection;
    private InsertionMode insertionMode;
    private TabState maskingUnit;

    public TargetSpec(UUID connectionId, String database, String collection, InsertionMode insertionMode) {
        this.connectionId = connectionId;
        this.database = database;
        this.collection = collection;
        // A null insertion mode falls back to OVERWRITE_EXISTING, so every target built here has a
        // mode.
        this.insertionMode = insertionMode == null ? InsertionMode.OVERWRITE_EXISTING : insertionMode;
        // Each new target starts with a fresh masking unit made for its database and collection.
        this.maskingUnit = TabState.create(new TargetSettings(), database, collection);
    }

    /** A target read from a map written by {@link #toMap()}. */
    protected TargetSpec(Map map) {
        // A missing connectionId or insertionMode is read as null; the main constructor then turns
        // the null mode into OVERWRITE_EXISTING.
        this(map.get("connectionId") == null ? null : UUID.fromString(map.get("connectionId").toString()),
                (String) map.get("database"), (String) map.get("collection"),
                map.get("insertionMode") == null ? null : InsertionMode.valueOf(map.get("insertionMode").toString()));
        // Replaces the fresh masking unit made by the main constructor with the one saved under
        // dmUnit.
        maskingUnit = TabState.load(new TargetSettings(), (Map) map.get("dmUnit"));
    }

    /** Sets the masking unit (null keeps the present one); returns this for chaining. */
    public TargetSpec withMaskingUnit(TabState maskingUnit) {
        if (maskingUnit != null) {
            this.maskingUnit = maskingUnit;
        }
        return this;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(UUID connectionId) {
        this.connectionId = connectionId;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public InsertionMode getInsertionMode() {
        return insertionMode;
    }

    public void setInsertionMode(InsertionMode insertionMode) {
        this.insertionMode = insertionMode;
    }

    public TabState getMaskingUnit() {
        return maskingUnit;
    }

    TargetSpec copy() {
        TargetSpec copy = new TargetSpec(connectionId, database, collection, insertionMode);
        // The masking unit is rebuilt with TabState.load from the original's map form rather than
        // assigned by reference.
        copy.maskingUnit = TabState.load(new TargetSettings(), maskingUnit.toMap());
        return copy;
    }

    public Map toMap() {
        Map map = new HashMap();
        // The id and the mode are stored as strings (UUID text, enum name) so that the map
        // constructor can parse them back.
        map.put("connectionId", connectionId == null ? null : connectionId.toString());
        map.put("database", database);
        map.put("collection", collection);
        map.put("insertionMode", insertionMode.name());
        map.put("dmUnit", maskingUnit.toMap());
        return map;
    }

    static TargetSpec fromMap(Map map) {
        return new TargetSpec(map);
    }

    @Override
    public String toString() {
        // Shows the target as database.collection; for example, shop and orders give shop.orders.
        return database + "." + collection;
    }
}
