/*
 * Holds one row of a JSON import: a source, a target database and collection, a connection id, an
 * insertion mode and a data masking state. The masking state is told the target at construction
 * and again whenever the database or collection changes, so it follows the current target. toMap
 * and fromMap convert an entry to and from a map for persistence, with the masking state stored
 * under the key dmUnit.
 */
package t3.utils.export.importer;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TargetChangeCommand;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TargetSettings;
import t3.utils.export.ImportSource;
import t3.utils.export.InsertionMode;

public class JsonImportEntry {

    private final ImportSource source;
    private String database;
    private String collection;
    private UUID connectionId;
    private InsertionMode insertionMode;
    private TabState dataMasking;

    JsonImportEntry(ImportSource source, String database, String collection, UUID connectionId, InsertionMode insertionMode) {
        this.source = source;
        this.database = database;
        this.collection = collection;
        this.insertionMode = insertionMode;
        this.connectionId = connectionId;
        // A fresh masking state is created with empty strings and then retargeted at once to this
        // entry's database, collection and connection.
        dataMasking = TabState.create(new TargetSettings(), "", "");
        dataMasking.apply(new TargetChangeCommand(database, collection, connectionId));
    }

    public ImportSource getSource() {
        return source;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
        // The command carries both current names and the connection, not only the changed field;
        // setCollection does the same.
        dataMasking.apply(new TargetChangeCommand(this.database, this.collection, connectionId));
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
        dataMasking.apply(new TargetChangeCommand(this.database, this.collection, connectionId));
    }

    public TabState getDataMasking() {
        return dataMasking;
    }

    /**
     * Replaces the masking state without retargeting it, so a loaded state keeps the target it was
     * saved with; returns this for chaining.
     */
    public JsonImportEntry withDataMasking(TabState dataMasking) {
        this.dataMasking = dataMasking;
        return this;
    }

    public InsertionMode getInsertionMode() {
        return insertionMode;
    }

    public void setInsertionMode(InsertionMode insertionMode) {
        this.insertionMode = insertionMode;
    }

    /**
     * fromMap reads these same keys back; the insertion mode is stored by its enum name.
     */
    Map toMap() {
        Map t = new HashMap();
        t.put("source", source.toMap());
        t.put("database", database);
        t.put("collection", collection);
        t.put("connectionId", connectionId);
        t.put("insertionMode", insertionMode.name());

        t.put("dmUnit", dataMasking.toMap());
        return t;
    }

    static JsonImportEntry fromMap(Map map) {
        ImportSource source = ImportSource.fromMap((Map) map.get("source"));
        // Missing names become empty strings rather than null.
        String database = Strings.nullToEmpty((String) map.get("database"));
        String collection = Strings.nullToEmpty((String) map.get("collection"));
        UUID connectionId = (UUID) map.get("connectionId");
        // Default used when the map has no insertionMode key; a name that is present but unknown
        // makes valueOf throw IllegalArgumentException.
        InsertionMode insertionMode = InsertionMode.OVERWRITE_EXISTING;
        TabState dataMasking;
        // Any exception while loading drops the saved masking state, leaving the fresh state the
        // constructor builds.
        try {
            dataMasking = TabState.load(new TargetSettings(), (Map) map.get("dmUnit"));
        } catch (Exception ex) {
            dataMasking = null;
        }
        if (map.get("insertionMode") != null) {
            insertionMode = InsertionMode.valueOf((String) map.get("insertionMode"));
        }
        // The constructor builds and targets a fresh state first; a loaded state, if there is one,
        // then replaces it.
        JsonImportEntry result = new JsonImportEntry(source, database, collection, connectionId, insertionMode);
        if (dataMasking != null) {
            result.withDataMasking(dataMasking);
        }
        return result;
    }
}
