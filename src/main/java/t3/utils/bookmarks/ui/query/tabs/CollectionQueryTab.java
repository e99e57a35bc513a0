package t3.utils.bookmarks.ui.query.tabs;

import java.time.Instant;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

import sharing.QueryKind;
import utils.collectionview.CollectionTypeId;
import t3.eldanex.gui.queries.QueryNode;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.text.JsonTextEditor;

/**
 * The "Collection query" page of the new-query dialog: the query document of a find query.
 */
public class CollectionQueryTab extends QueryTab {

    private final JsonTextEditor editor;

    public CollectionQueryTab(Composite parent, CollectionTypeId query) {
        super(parent);
        editor = new JsonTextEditor(parent, SWT.NONE, EditorLanguage.JAVA_JSON,
                JsonTextEditor.EDITABLE | JsonTextEditor.LINE_NUMBERS);
        editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        editor.setText(query.getQueryText());
        editor.setDirty(false);
    }

    @Override
    public QueryKind getTargetType() {
        return QueryKind.QUERY;
    }

    @Override
    public QueryNode createResource() {
        return new CollectionTypeId(editor.getText(), Instant.now());
    }
}
