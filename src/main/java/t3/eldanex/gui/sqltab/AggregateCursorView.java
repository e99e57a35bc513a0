/*
 * Live cursor view for a SQL tab's aggregation results. The constructor maps the tab's document
 * view mode onto a docs view type and passes the cursor, page size and callbacks to the base. When
 * loading finishes, the view asks the owning tab to refresh its actions.
 */
package t3.eldanex.gui.sqltab;

import com.mongodb.client.MongoCursor;

import org.eclipse.swt.widgets.Composite;

import app.utils.Feature;
import app.utils.docsview.DocsLayout;
import app.utils.docsview.DocsViewType;
import t3.utils.docsview.cursor.LiveCursorView;
import t3.utils.editor.TableEditorPage;
import t3.utils.execution.model.AggregateQuery;
import t3.utils.query.template.QueryTemplate;
import t3.utils.settings.view.DocumentViewMode;

/**
 * The Result tab of a SQL tab for statements that run as an aggregation: the documents of the
 * pipeline's cursor, read page by page.
 */
class AggregateCursorView extends LiveCursorView {

    final SqlTab tab;

    AggregateCursorView(SqlTab tab, Composite parent, DocsLayout source, AggregateQuery query, QueryTemplate overrideQuery,
            MongoCursor cursor, TableEditorPage context, DocumentViewMode viewMode, Runnable onLoaded, int pageSize,
            Feature readFeature) {
        super(parent, source, query, overrideQuery, cursor, context, toViewType(viewMode), onLoaded, pageSize, readFeature);
        this.tab = tab;
    }

    private static DocsViewType toViewType(DocumentViewMode mode) {
        // A null mode falls back to the tree view. For example, TABLE_VIEW gives TABLE, JSON_VIEW
        // gives JSON, and any other mode gives TREE.
        return switch (mode == null ? DocumentViewMode.TREE_VIEW : mode) {
            case TABLE_VIEW -> DocsViewType.TABLE;
            case JSON_VIEW -> DocsViewType.JSON;
            default -> DocsViewType.TREE;
        };
    }

    @Override
    public void setLoadingFinished(boolean showProgress) {
        // The tab may be null or already disposed when loading ends, so both are checked before
        // its actions are refreshed.
        if (tab != null && !tab.isDisposed()) {
            tab.refreshActions();
        }
    }
}
