/*
 * Query node of kind SQL holding its text and creation time.
 */
package t3.eldanex.gui.sqltab;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import t3.eldanex.gui.bookmark.SourceKind;
import t3.eldanex.gui.queries.QueryNode;

/**
 * A saved SQL query.
 */
public class SqlQuery extends QueryNode {

    public SqlQuery(String text, Instant created) {
        super(text, SourceKind.SQL, created);
    }

    /**
     * A new SQL query for the store from an editor's text, created now; surrounding white space is
     * dropped, and trimmed is set when there was any.
     */
    public static SqlQuery create(String text, AtomicBoolean trimmed) {
        // Null becomes an empty query and leaves trimmed false. "  select 1\n" is stored as
        // "select 1" and sets trimmed to true. trimmed must not be null, since it is always set.
        String value = text == null ? "" : text.strip();
        trimmed.set(text != null && !value.equals(text));
        return new SqlQuery(value, Instant.now());
    }

    /** The kind of entry as named in messages ("SQL query"). */
    public static String getKindLabel() {
        return SourceKind.SQL.getDescription();
    }
}
