package t3.utils.bookmarks.ui.query.tabs;

import java.time.Instant;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

import sharing.QueryKind;
import t3.eldanex.gui.aggregation.query.AggregationQuery;
import t3.eldanex.gui.queries.QueryNode;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.text.JsonTextEditor;

/**
 * The "Aggregation query" page of the new-query dialog: a shell script that runs an aggregation pipeline.
 */
public class AggregationQueryTab extends QueryTab {

    private final JsonTextEditor editor;

    public AggregationQueryTab(Composite parent, AggregationQuery query) {
        super(parent);
        editor = new JsonTextEditor(parent, SWT.NONE, EditorLanguage.JAVA_JSON,
                JsonTextEditor.EDITABLE | JsonTextEditor.LINE_NUMBERS);
        editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        editor.setText(query.getQueryText());
        editor.setDirty(false);
    }

    @Override
    public QueryKind getTargetType() {
        return QueryKind.AGGREGATION;
    }

    @Override
    public QueryNode createResource() {
        return new AggregationQuery(editor.getText(), Instant.now());
    }
}
