package t3.utils.export.model;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TargetSettings;
import t3.utils.export.InsertionMode;

/**
 * The collection an import item writes to, how existing documents are treated and the masking
 * applied on the way.
 */
public class ImportTargetSpec {

    private final UUID connectionId;
    private final String database;
    private final String collection;
    private final InsertionMode insertionMode;
    private TabState maskingUnit;

    public ImportTargetSpec(UUID connectionId, String database, String collection, InsertionMode insertionMode) {
        this.connectionId = connectionId;
        this.database = database;
        this.collection = collection;
        this.insertionMode = insertionMode == null ? InsertionMode.OVERWRITE_EXISTING : insertionMode;
        this.maskingUnit = TabState.create(new TargetSettings(), database, collection);
    }

    /** Sets the masking unit; returns this for chaining. */
    public ImportTargetSpec withMaskingUnit(TabState maskingUnit) {
        if (maskingUnit != null) {
            this.maskingUnit = maskingUnit;
        }
        return this;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    public InsertionMode getInsertionMode() {
        return insertionMode;
    }

    public TabState getMaskingUnit() {
        return maskingUnit;
    }

    Map toMap() {
        Map map = new HashMap();
        map.put("connectionId", connectionId == null ? null : connectionId.toString());
        map.put("database", database);
        map.put("collection", collection);
        map.put("insertionMode", insertionMode.name());
        map.put("dmUnit", maskingUnit.toMap());
        return map;
    }

    static ImportTargetSpec fromMap(Map map) {
        Object id = map.get("connectionId");
        Object mode = map.get("insertionMode");
        return new ImportTargetSpec(id == null ? null : UUID.fromString(id.toString()), (String) map.get("database"),
                (String) map.get("collection"), mode == null ? null : InsertionMode.valueOf(mode.toString()))
                .withMaskingUnit(TabState.load(new TargetSettings(), (Map) map.get("dmUnit")));
    }

    @Override
    public String toString() {
        return database + "." + collection;
    }
}
