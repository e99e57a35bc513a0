/*
 * Provides the collection-query page: the editor starts with the query's text in JAVA_JSON, the
 * target kind is QUERY, and createResource wraps the edited text in a new CollectionTypeId stamped
 * with the current time.
 */
package t3.utils.bookmarks.ui.query.tabs;

import java.time.Instant;

import org.eclipse.swt.widgets.Composite;

import sharing.QueryKind;
import utils.collectionview.CollectionTypeId;
import t3.eldanex.gui.queries.QueryNode;
import t3.utils.editor.EditorLanguage;

/**
 * The "Collection query" page of the new-query dialog: the query document of a find query.
 */
public class CollectionQueryTab extends QueryTab {

    public CollectionQueryTab(Composite parent, CollectionTypeId query) {
        super(parent, EditorLanguage.JAVA_JSON, query.getQueryText());
    }

    @Override
    public QueryKind getTargetType() {
        return QueryKind.QUERY;
    }

    @Override
    public QueryNode createResource() {
        // Each call gives a new object with its own timestamp.
        return new CollectionTypeId(editor.getText(), Instant.now());
    }
}
