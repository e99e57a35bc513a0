/*
 * The defaults describe a source that is unfiltered, unlimited and not a single table, labelled by
 * its toString; implementations override what differs.
 */
package t3.utils.export.source;

/**
 * Something an export wizard can export from (a server, database, collection, query, cursor or
 * selection) as the wizard's pages show and check it.
 */
public interface SourceItem {

    /** The name the wizard shows for the source. */
    default String getLabel() {
        // Falls back to toString, so a class that overrides toString gets a matching label.
        return toString();
    }

    /** True when only the documents matching a filter are exported. */
    default boolean isFiltered() {
        return false;
    }

    /** True when the number of exported documents is limited (skip/limit). */
    default boolean isLimited() {
        return false;
    }

    /** True when the source is one table-like set of documents (one collection or query). */
    default boolean isSingleTable() {
        return false;
    }
}
