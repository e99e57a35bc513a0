/*
 * A tab's history whose entries are made through FolderRegistry.newQuery, so each entry is a saved
 * query that can go straight to the query store. The tab's type id fills in for an entry that has
 * no recorded type.
 */
package t3.eldanex.gui.query;

import java.time.Instant;

import t3.eldanex.gui.history.HistoryEntry;
import t3.eldanex.gui.history.HistoryStore;
import t3.eldanex.gui.store.FolderRegistry;

/**
 * The query history of a query tab, whose entries are saved queries of the tab's kind, so an
 * entry can be loaded into the tab or saved to the query store as it is.
 */
public class QueryStore extends HistoryStore {

    /**
     * Used when an entry is created without a type of its own.
     */
    private final String typeId;

    /**
     * @param name   the name of the history (its file name prefix)
     * @param typeId the type id of the tab's queries
     */
    public QueryStore(String name, String typeId) {
        super(name);
        this.typeId = typeId;
    }

    public String getTypeId() {
        return typeId;
    }

    @Override
    protected HistoryEntry createEntry(String text, String type, Instant created) {
        return FolderRegistry.newQuery(text, type == null ? typeId : type, created);
    }
}
