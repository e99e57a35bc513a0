/*
 * Provides the SQL page: the editor starts with the query's text using SQL highlighting, the
 * target kind is SQL_QUERY, and createResource builds a new SqlQuery from the edited text, stamped
 * now.
 */
package t3.utils.bookmarks.ui.query.tabs;

import java.time.Instant;

import org.eclipse.swt.widgets.Composite;

import sharing.QueryKind;
import t3.eldanex.gui.sqltab.SqlQuery;
import t3.eldanex.gui.queries.QueryNode;
import t3.utils.editor.EditorLanguage;

/**
 * The "SQL query" page of the new-query dialog: a SQL statement.
 */
public class SqlQueryTab extends QueryTab {

    public SqlQueryTab(Composite parent, SqlQuery query) {
        super(parent, EditorLanguage.SQL, query.getQueryText());
    }

    @Override
    public QueryKind getTargetType() {
        return QueryKind.SQL_QUERY;
    }

    @Override
    public QueryNode createResource() {
        return new SqlQuery(editor.getText(), Instant.now());
    }
}
