/*
 * Declares one default method, so an implementation such as a find can offer column hints while
 * the others inherit the empty list.
 */
package t3.utils.query.model;

import java.util.List;

/**
 * A query whose results a documents view shows.
 */
public interface Query {

    /**
     * Field names the table view places first, in this order (for example the projected fields);
     * empty when the query has no preference.
     */
    default List<String> getColumnHints() {
        return List.of();
    }
}
