package t3.eldanex.gui.sqltab;

import java.time.Instant;

import t3.eldanex.gui.bookmark.SourceKind;
import t3.eldanex.gui.queries.QueryNode;

/**
 * A saved SQL query.
 */
public class SqlQuery extends QueryNode {

    public SqlQuery(String text, Instant created) {
        super(text, SourceKind.SQL, created);
    }
}
