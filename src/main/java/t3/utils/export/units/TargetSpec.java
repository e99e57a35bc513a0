package t3.utils.export.units;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TargetSettings;
import t3.utils.export.InsertionMode;

/**
 * The collection a SQL import writes to, how existing documents are treated and the data masking
 * applied on the way.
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
        this.insertionMode = insertionMode == null ? InsertionMode.OVERWRITE_EXISTING : insertionMode;
        this.maskingUnit = TabState.create(new TargetSettings(), database, collection);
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
        copy.maskingUnit = TabState.load(new TargetSettings(), maskingUnit.toMap());
        return copy;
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

    static TargetSpec fromMap(Map map) {
        Object id = map.get("connectionId");
        Object mode = map.get("insertionMode");
        TargetSpec spec = new TargetSpec(id == null ? null : UUID.fromString(id.toString()), (String) map.get("database"),
                (String) map.get("collection"), mode == null ? null : InsertionMode.valueOf(mode.toString()));
        spec.maskingUnit = TabState.load(new TargetSettings(), (Map) map.get("dmUnit"));
        return spec;
    }
}
