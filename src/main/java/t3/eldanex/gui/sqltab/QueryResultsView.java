/*
 * The shared results view with a reference back to its SQL tab, used to refresh the tab's actions
 * whenever an operation finishes.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.widgets.Composite;

import app.utils.Feature;
import app.utils.connman.Connection;
import app.utils.docsview.DocsLayout;
import app.utils.docsview.ResultsView;
import t3.utils.editor.TableEditorPage;
import t3.utils.settings.view.DocumentViewMode;

/**
 * The Result tab of a SQL tab for statements that run as a find; the tab's actions follow each
 * finished run.
 */
class QueryResultsView extends ResultsView {

    final SqlTab tab;

    QueryResultsView(SqlTab tab, Composite parent, DocsLayout source, TableEditorPage context, Connection connection,
            DocumentViewMode viewMode, Feature readFeature) {
        super(parent, source, context, connection, viewMode, readFeature);
        this.tab = tab;
    }

    @Override
    public void onOperationFinished() {
        // The base finishes first, so the actions refreshed next see the completed state.
        super.onOperationFinished();
        tab.refreshActions();
    }
}
