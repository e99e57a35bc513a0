package t3.utils.export.importing;

import java.util.UUID;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;
import t3.utils.export.InsertionMode;

/**
 * The collection an import unit writes to, what it does with documents whose _id exists already,
 * and its data masking unit. Any part may be null while not chosen.
 */
public class ImportTarget {

    private final UUID connectionId;
    private final String database;
    private final String collection;
    private final InsertionMode insertionMode;
    private final TabState tabState;

    public ImportTarget(UUID connectionId, String database, String collection, InsertionMode insertionMode,
            TabState tabState) {
        this.connectionId = connectionId;
        this.database = database;
        this.collection = collection;
        this.insertionMode = insertionMode;
        this.tabState = tabState;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public String getDatabase() {
        return database;
    }

    /** Blank when the collection is named after the file. */
    public String getCollection() {
        return collection;
    }

    public InsertionMode getInsertionMode() {
        return insertionMode;
    }

    /** The data masking unit; null when none is set up. */
    public TabState getTabState() {
        return tabState;
    }
}
