package t3.utils.bookmarks.ui.query.tabs;

import java.time.Instant;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

import sharing.QueryKind;
import t3.eldanex.gui.sqltab.SqlQuery;
import t3.eldanex.gui.queries.QueryNode;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.text.JsonTextEditor;

/**
 * The "SQL query" page of the new-query dialog: a SQL statement.
 */
public class SqlQueryTab extends QueryTab {

    private final JsonTextEditor editor;

    public SqlQueryTab(Composite parent, SqlQuery query) {
        super(parent);
        editor = new JsonTextEditor(parent, SWT.NONE, EditorLanguage.SQL,
                JsonTextEditor.EDITABLE | JsonTextEditor.LINE_NUMBERS);
        editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        editor.setText(query.getQueryText());
        editor.setDirty(false);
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
