/*
 * A bookmark entry that also keeps its SourceKind. The kind's type id is what the entry stores as
 * its type, and the kind's description starts the label used in messages. Targets go through
 * setConnectionInfo, which hands them to the entry's setTarget.
 */
package t3.eldanex.gui.queries;

import java.time.Instant;

import t3.eldanex.gui.bookmark.SourceKind;
import t3.eldanex.gui.query.QueryTarget;
import t3.eldanex.gui.store.BookmarkEntry;

/**
 * A query kept in the saved-query store: its text, its kind (collection find query, aggregation,
 * SQL, IntelliShell script), its name and folder, and the connection, database and collection it
 * was saved for. The kinds of query are subclasses.
 */
public class SavedQuery extends BookmarkEntry {

    private final SourceKind kind;

    /**
     * The type the stored entry records is derived from the kind, so the two always agree for a
     * new query.
     */
    public SavedQuery(String text, SourceKind kind, Instant created) {
        super(text, kind.getTypeId(), created);
        this.kind = kind;
    }

    public SourceKind getKind() {
        return kind;
    }

    /** Binds the query to the connection, database and collection it runs on. */
    public void setConnectionInfo(QueryTarget target) {
        setTarget(target);
    }

    /** The query as named in messages, e.g. "SQL query 'orders by month'". */
    public String getLabel() {
        // Example: with description "SQL query" and display name "orders by month", this gives:
        // SQL query 'orders by month'.
        return kind.getDescription() + " '" + getDisplayName() + "'";
    }
}
