/*
 * Wraps a SavedQuery for opening in a tab, exposing its kind, name, text and target. Every getter
 * reads the wrapped query each time, so changes to that query show through.
 */
package t3.eldanex.gui.queries;

import t3.eldanex.gui.bookmark.SourceKind;
import t3.eldanex.gui.query.QueryTarget;

/**
 * A saved query ready to be opened in a tab: the query with its kind and its target.
 */
public class QueryDefinition {

    private final SavedQuery query;

    public QueryDefinition(SavedQuery query) {
        this.query = query;
    }

    public SavedQuery getQuery() {
        return query;
    }

    public SourceKind getKind() {
        return query.getKind();
    }

    public String getName() {
        return query.getName();
    }

    public String getQueryText() {
        return query.getQueryText();
    }

    /** The saved target, or null when the query has none. */
    public QueryTarget getTarget() {
        return query.getConnectionRef();
    }
}
