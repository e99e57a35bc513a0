/*
 * Extends TargetInfo's connection, database and collection with an insertion mode and a masking
 * tab state, all set once in the constructor.
 */
package t3.utils.export.importing;

import java.util.UUID;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;
import t3.utils.export.InsertionMode;
import t3.utils.export.destination.TargetInfo;

/**
 * The collection an import unit writes to (a blank collection is named after the file), what it
 * does with documents whose _id exists already, and its data masking unit. Any part may be null
 * while not chosen.
 */
public class ImportTarget extends TargetInfo {

    private final InsertionMode insertionMode;
    private final TabState tabState;

    public ImportTarget(UUID connectionId, String database, String collection, InsertionMode insertionMode,
            TabState tabState) {
        // The connection id, database and collection are handed to TargetInfo; the other two are
        // kept here, unchecked and possibly null.
        super(connectionId, database, collection);
        this.insertionMode = insertionMode;
        this.tabState = tabState;
    }

    public InsertionMode getInsertionMode() {
        return insertionMode;
    }

    /** The data masking unit; null when none is set up. */
    public TabState getTabState() {
        return tabState;
    }
}
