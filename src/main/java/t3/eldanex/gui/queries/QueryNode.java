/*
 * Base of the query kinds the query manager handles, adding what the manager needs on top of
 * SavedQuery: the stored type id, a word for messages, and the folder as a store resource looked
 * up by the query's folder id.
 */
package t3.eldanex.gui.queries;

import java.time.Instant;

import sharing.QueryResource;
import t3.eldanex.gui.bookmark.SourceKind;
import t3.eldanex.gui.store.FolderRegistry;

/**
 * A saved query of one kind (collection query, aggregation, SQL query or script) as the query
 * manager creates, stores and previews it.
 */
public abstract class QueryNode extends SavedQuery {

    protected QueryNode(String text, SourceKind kind, Instant created) {
        super(text, kind, created);
    }

    /** The type id of the query, as the store records it. */
    public String getTypeName() {
        return getType();
    }

    /** The word for this kind of entry in messages: "script" for scripts, "query" otherwise. */
    public String getTypeLabel() {
        return getKind() == SourceKind.SCRIPT ? "script" : "query";
    }

    /** The folder the query is saved in, as a resource of the store. */
    public QueryResource getFolder() {
        return FolderRegistry.INSTANCE.getFolderResource(getFolderId());
    }
}
