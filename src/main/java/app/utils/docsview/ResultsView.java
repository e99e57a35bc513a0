/*
 * Reuses the collection view for results that a query tab produced. run takes a SqlQuery, keeps
 * its find query and namespace, and runs it through the inherited query path. The tab's busy
 * indicator is started by run and stopped in onOperationFinished. Export reads the whole result
 * with its own cursor on a daemon thread, writes it through ExportableResults.writeCsv, and
 * reports success or failure back on the UI thread.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCursor;

import app.utils.Feature;
import app.utils.connman.Connection;
import app.utils.document.DocumentContainer;
import t3.compare.ui.export.ExportOptions;
import t3.utils.app.AppProxy;
import t3.utils.editor.TableEditorPage;
import t3.utils.execution.model.QueryItem;
import t3.utils.execution.model.SqlQuery;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.query.model.FindQuery;
import t3.utils.settings.view.DocumentViewMode;
import t3.utils.swt.tabs.ClosableTab;

/**
 * A documents view embedded in a query tab that shows the results of a find the tab built (e.g. a
 * SQL statement): tree, table and JSON views with paging, without the collection tab's query bar.
 */
public class ResultsView extends CollectionView implements ExportableResults {

    private final DocsLayout source;
    private final TableEditorPage context;
    private final Feature readFeature;
    /**
     * Null until run is called; while it is null, buildQuery falls back to the whole namespace and
     * getResults returns null.
     */
    private FindQuery query;
    private boolean embedded;
    /**
     * May be null or already disposed; both cases are checked before the indicator is touched.
     */
    private ClosableTab tabItem;

    /**
     * @param source      what produces the results
     * @param context     the editor whose job runner runs the view's background work
     * @param viewMode    the view the results open in
     * @param readFeature the feature that must be licensed to read the results
     */
    public ResultsView(Composite parent, DocsLayout source, TableEditorPage context, Connection connection,
            DocumentViewMode viewMode, Feature readFeature) {
        super(parent, new AppProxy() {
        }, connection, null, null);
        this.source = source;
        this.context = context;
        this.readFeature = readFeature;
        // Hides the query bar, since the query only ever comes from run.
        setQueryVisible(false);
        // A null mode opens the tree view, as does any mode other than table or JSON.
        setViewTypeSelection(switch (viewMode == null ? DocumentViewMode.TREE_VIEW : viewMode) {
            case TABLE_VIEW -> DocsViewType.TABLE;
            case JSON_VIEW -> DocsViewType.JSON;
            default -> DocsViewType.TREE;
        });
    }

    public DocsLayout getSource() {
        return source;
    }

    public TableEditorPage getContext() {
        return context;
    }

    public Feature getReadFeature() {
        return readFeature;
    }

    /** Embedded views belong to a tab that has its own title and close handling. */
    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    /** The tab item whose busy indicator follows the view's queries. */
    public void setTabItem(ClosableTab tabItem) {
        this.tabItem = tabItem;
    }

    /** Runs the query (a find) on the connection and shows the first page of its results. */
    public void run(Connection connection, QueryItem item) {
        // Any other query item is rejected before the view's state changes.
        if (!(item instanceof SqlQuery sql)) {
            throw new IllegalArgumentException("Only find queries can be shown here: " + item);
        }
        setConnection(connection);
        // The namespace is kept in the inherited fields, which buildQuery and export also read.
        this.database = item.getDatabase();
        this.collection = item.getCollection();
        this.query = sql.getFindQuery();
        if (tabItem != null && !tabItem.isDisposed()) {
            // Paired with stopLoading in onOperationFinished.
            tabItem.startLoading();
        }
        runQuery();
    }

    @Override
    public void onOperationFinished() {
        // The inherited handling runs first, then the indicator stops unless the tab item is gone.
        super.onOperationFinished();
        if (tabItem != null && !tabItem.isDisposed()) {
            tabItem.stopLoading();
        }
    }

    /** The results no longer match the tab's query: they are cleared until the query runs again. */
    public void invalidate() {
        clearResults();
    }

    @Override
    public FindQuery buildQuery() {
        // Without a tab query, this is a find over the whole current namespace.
        return query != null ? query : FindQuery.forNamespace(getConnection(), database, collection);
    }

    @Override
    public DocumentContainer getResults() {
        // Null before the first run, whatever the inherited container holds.
        return query == null ? null : getDocumentContainer();
    }

    @Override
    public void exportResults() {
        // The collection name suggests the file name; a null collection gives results.csv.
        ExportOptions options = ExportableResults.askCsvTarget(getShell(), collection);
        if (options != null) {
            exportResultsTo(options);
        }
    }

    /** Writes all documents of the query (not only the shown page) as CSV. */
    @Override
    public void exportResultsTo(ExportOptions options) {
        // The query and connection are read into locals before the worker starts, so a later run
        // does not change what this export reads. The database and collection fields are still
        // read when the thread runs.
        FindQuery find = query;
        if (find == null || getConnection() == null) {
            // Nothing has run yet, or there is no connection: the method returns without any
            // message.
            return;
        }
        Connection connection = getConnection();
        Thread worker = new Thread(() -> {
            List<Document> documents = new ArrayList<>();
            // A fresh cursor over all matching documents, independent of the page shown;
            // try-with-resources closes it on both success and failure.
            try (MongoCursor<Document> cursor = find.applyTo(connection.getDatabase(database).getCollection(collection)).iterator()) {
                // The whole result is held in memory before the CSV is built.
                cursor.forEachRemaining(documents::add);
                // Called off the UI thread; writeCsv's syncExec moves only the clipboard step onto
                // the UI thread.
                int written = ExportableResults.writeCsv(documents, options, getDisplay());
                asyncExecOnUiThread(() -> MessageDialogs.showInfoMessage(getShell(), "Export",
                        written + " documents exported" + (options.toClipboard ? " to the clipboard." : " to " + options.fileName + ".")));
            } catch (Exception e) {
                // Driver, file and clipboard failures alike are logged and shown in a single error
                // dialog.
                Logger.warn(e, "Export of the SQL results failed");
                asyncExecOnUiThread(() -> showOperationError("Export Failed", e));
            }
        }, "Export results");
        // A daemon thread does not keep the application alive if it exits during an export.
        worker.setDaemon(true);
        worker.start();
    }
}
