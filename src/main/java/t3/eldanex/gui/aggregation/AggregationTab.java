/*
 * Builds an aggregation editor tab: a toolbar with Run and a status line above a vertical sash
 * holding a JSON editor and the result area. run parses the editor text into stage documents,
 * records it in the shared history, opens the cursor on a named worker thread and hands the cursor
 * back to the UI thread, where showResults replaces the previous result view. The Run item's
 * enabled state serves as the busy flag between those steps. Saving and history convert between
 * the bare array and a shell aggregate call through pipelineOf.
 */
package t3.eldanex.gui.aggregation;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.json.JsonParseException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCursor;

import app.eldanex.gui.AppWindow;
import app.utils.Feature;
import app.utils.NamedThread;
import app.utils.connman.Connection;
import app.utils.docsview.DocsLayout;
import app.utils.docsview.DocsViewType;
import t3.eldanex.gui.aggregation.query.AggregationQuery;
import t3.eldanex.gui.bookmark.FolderView;
import t3.eldanex.gui.bookmark.QueryTabEditor;
import t3.eldanex.gui.bookmark.SourceKind;
import t3.eldanex.gui.query.QueryStore;
import t3.eldanex.gui.query.QueryTarget;
import t3.utils.bookmarks.HistoryAction;
import t3.utils.bookmarks.QueryHistoryDialog;
import t3.utils.bookmarks.QueryTabType;
import t3.utils.bookmarks.TabKind;
import t3.utils.docsview.cursor.LiveCursorView;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.text.JsonTextEditor;
import t3.utils.execution.model.AggregateQuery;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.settings.AppSettings;
import t3.utils.settings.view.DocumentViewMode;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab2;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.swt.tabs.TabManager;

/**
 * The aggregation editor: a pipeline of stages, written as a JSON array, run on the tab's collection
 * with the driver's aggregate; the documents of the pipeline's cursor are shown below the editor.
 */
public class AggregationTab extends DocumentTab2 implements QueryTabEditor {

    /** The history of the pipelines of aggregation tabs. */
    static final QueryStore HISTORY = new QueryStore("aggregation", SourceKind.AGGREGATION.getTypeId());
    /**
     * New tabs start with one empty $match stage, which passes every document.
     */
    private static final String DEFAULT_PIPELINE = "[\n    { $match: {} }\n]\n";

    private final String database;
    private final String collection;
    private final JsonTextEditor editor;
    private final ToolItem runItem;
    private final Label statusLabel;
    private final Composite resultArea;
    private LiveCursorView results;

    public AggregationTab(Composite parent, Connection connection, String database, String collection) {
        super(parent, SWT.NONE, connection);
        this.database = database;
        this.collection = collection;
        // Two columns: toolbar and status label share the first row, and the sash spans both
        // below.
        setLayout(GridLayoutBuilder.builder().numColumns(2).margins(0, 0).spacing(8, 2).build());

        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        runItem = new ToolItem(toolBar, SWT.PUSH);
        runItem.setText("Run");
        runItem.setImage(IconRegistry.get(IconKey.Run));
        runItem.setToolTipText("Run the pipeline on " + database + "." + collection + " (Ctrl+Enter)");
        runItem.addListener(SWT.Selection, e -> run());
        statusLabel = new Label(this, SWT.NONE);
        statusLabel.setText("Pipeline on " + database + "." + collection);
        statusLabel.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        SashForm sash = new SashForm(this, SWT.VERTICAL);
        sash.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.FILL).grab(true, true).span(2, 1).build());
        editor = new JsonTextEditor(sash, SWT.NONE, EditorLanguage.JAVA_JSON,
                JsonTextEditor.EDITABLE | JsonTextEditor.LINE_NUMBERS);
        editor.loadText(DEFAULT_PIPELINE);
        editor.getTextWidget().addListener(SWT.KeyDown, e -> {
            // MOD1 is Ctrl, or Command on macOS; doit false keeps the Enter from inserting a line
            // break.
            if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) && (e.stateMask & SWT.MOD1) != 0) {
                e.doit = false;
                run();
            }
        });
        setupHintsEditor(editor, "pipeline");
        resultArea = new Composite(sash, SWT.NONE);
        resultArea.setLayout(new FillLayout());
        // The editor gets one third of the height and the results two thirds.
        sash.setWeights(1, 2);
        initialize();
    }

    /**
     * Opens an aggregation editor on the collection in the tab folder.
     *
     * @param source where it was asked for (toolbar, menu, tree)
     */
    public static AggregationTab open(AppWindow window, TabContainer folder, Connection connection, String database,
            String collection, String source) {
        Logger.debug("Aggregation editor on {}.{} opened from {}", database, collection, source);
        TabManager tabs = window.getTabFolder();
        ClosableTab item = tabs.createTab(folder);
        item.setShowClose(true);
        AggregationTab tab = new AggregationTab(folder, connection, database, collection);
        item.setText("Aggregation: " + database + "." + collection);
        item.setImage(IconRegistry.get(IconKey.Aggregation));
        item.setControl(tab);
        tabs.addTab(item);
        tab.updateTitle();
        // Focus goes to the pipeline so the user can type at once.
        tab.editor.setFocus();
        return tab;
    }

    /** Puts the pipeline (a JSON array of stages) into the editor. */
    public void setPipeline(String pipeline) {
        editor.loadText(pipeline);
    }

    /** The pipeline as a shell aggregate, saved through the "Save query" dialog with the tab's collection as target. */
    @Override
    public boolean saveQueryWithFeature(HistoryAction action) {
        // Example: collection orders and text [{ $limit: 5 }] give
        // db.getCollection("orders").aggregate([{ $limit: 5 }]), which pipelineOf turns back into
        // the array.
        String code = "db.getCollection(\"" + collection + "\").aggregate(" + editor.getText().trim() + ")";
        return FolderView.saveBookmark(getShell(), new AggregationQuery(code, Instant.now()), false, action,
                QueryTabType.AGGREGATION_EDITOR, null, new QueryTarget(getConnectionId(), database, collection));
    }

    /** A picked entry's pipeline (the array of its aggregate, or the whole text) goes into the editor. */
    @Override
    public QueryHistoryDialog createQueryDialog(TabKind kind) {
        // The picked entry may be a stored shell call or a bare array; pipelineOf handles both
        // before the text is loaded.
        return QueryTabEditor.createQueryDialog(getShell(), QueryTabType.AGGREGATION_EDITOR, kind, HISTORY,
                query -> setPipeline(pipelineOf(query.getQueryText())));
    }

    /** The pipeline (the array) of a shell aggregate, or the whole text when it is none. */
    public static String pipelineOf(String code) {
        // The lazy prefix stops at the first .aggregate(, the greedy group runs to the last ], and
        // the tail may hold no ]. Example: db.c.aggregate([{ $limit: 5 }], { allowDiskUse: true })
        // gives [{ $limit: 5 }] and drops the options; text that doesn't match comes back
        // unchanged.
        return code.replaceFirst("(?s)^.*?\\.aggregate\\(\\s*(\\[.*\\])[^\\]]*$", "$1");
    }

    /** Runs the pipeline again. */
    @Override
    public void refresh() {
        // Refresh runs the whole pipeline again with a new cursor rather than re-reading the old
        // one.
        run();
    }

    @Override
    public String getDatabaseName() {
        return database;
    }

    @Override
    public String getCollectionName() {
        return collection;
    }

    /** The pipeline's stages as written in the editor: a JSON array of stage documents (or one stage). */
    List<Document> parsePipeline() {
        String text = editor.getText().trim();
        if (text.isEmpty()) {
            // An empty editor is an empty pipeline, which a run still executes.
            return new ArrayList<>();
        }
        if (text.startsWith("{")) {
            // A lone stage such as { $match: {} } becomes [{ $match: {} }], a one-stage pipeline.
            text = "[" + text + "]";
        }
        // Document.parse reads only a document, so the array is wrapped as a field; getList throws
        // ClassCastException when the value is no array or holds a non-document such as [1], which
        // run reports.
        return new ArrayList<>(Document.parse("{pipeline: " + text + "}").getList("pipeline", Document.class));
    }

    /** Runs the pipeline on a worker thread and shows its cursor's documents. */
    public void run() {
        // A disabled Run item means a run is in progress, so Ctrl+Enter and refresh are ignored
        // until it ends.
        if (!runItem.isEnabled()) {
            return;
        }
        Connection connection = getConnection();
        if (connection == null || !connection.isConnected()) {
            // Nothing is parsed or recorded while the connection is down.
            showConnectionError();
            return;
        }
        List<Document> pipeline;
        try {
            pipeline = parsePipeline();
        } catch (JsonParseException | ClassCastException e) {
            MessageDialogs.showErrorMessage(getShell(), "Invalid pipeline",
                    "The pipeline must be a JSON array of stage documents: " + e.getMessage());
            return;
        }
        // Recorded before running, so failing pipelines also enter the history.
        HISTORY.add(new AggregationQuery(editor.getText().trim(), Instant.now()));
        AggregateQuery query = new AggregateQuery(connection, database, collection, pipeline);
        // Disabled on the UI thread before the worker starts, so a second run can't slip in.
        runItem.setEnabled(false);
        statusLabel.setText("Running " + pipeline.size() + " stage(s)...");
        // Wall-clock start for the status bar; the elapsed time is measured separately on the
        // worker.
        LocalDateTime startTime = LocalDateTime.now();
        new NamedThread(() -> {
            Instant start = Instant.now();
            try {
                MongoCursor cursor = query.openCursor();
                // Covers only opening the cursor; documents fetched later by the view are not
                // included.
                Duration elapsed = Duration.between(start, Instant.now());
                SwtUtils.runLater(this, () -> showResults(query, cursor, startTime, elapsed));
            } catch (Exception e) {
                Logger.warn(e, "Aggregation on {}.{} failed", database, collection);
                SwtUtils.runLater(this, () -> {
                    statusLabel.setText("Failed: " + e.getMessage());
                    MessageDialogs.showFailure(getShell(), "Aggregation Failed", e);
                });
            } finally {
                // Runs on success and failure alike, and re-enables Run on the UI thread after the
                // result or error task was queued.
                SwtUtils.runLater(this, () -> runItem.setEnabled(true));
            }
        }, "Aggregation - Run Pipeline").start();
    }

    private void showResults(AggregateQuery query, MongoCursor cursor, LocalDateTime startTime, Duration elapsed) {
        // The old view is disposed first so that only one result view fills the FillLayout area.
        if (results != null && !results.isDisposed()) {
            results.dispose();
        }
        results = new LiveCursorView(resultArea, DocsLayout.DEFAULT, query, null, cursor,
                AppWindow.getInstance().getDocumentsContext(), defaultViewType(), null,
                AppSettings.getInstance().getBatchSize(), Feature.AGGREGATION_EDITOR) {
        };
        results.setConnection(getConnection());
        results.setDatabase(database);
        results.setEmbedded(true);
        results.setEditable(false);
        results.setTabItem(getTabItem());
        results.setExecutionTime(elapsed);
        results.getStatusBar().setStartTime(startTime);
        results.getStatusBar().setDuration(elapsed);
        results.getStatusBar().setEndTime(LocalDateTime.now());
        // A freshly created child isn't placed until the area is laid out again.
        resultArea.layout(true, true);
        statusLabel.setText(query.getPipeline().size() + " stage(s) run on " + database + "." + collection + " in "
                + elapsed.toMillis() + " ms");
        refreshActions();
    }

    @Override
    public boolean isUnsaved() {
        return editor.isDirty();
    }

    /** The documents view the user chose as default in the settings. */
    private static DocsViewType defaultViewType() {
        DocumentViewMode mode = AppSettings.getInstance().getDefaultViewMode();
        // No setting means tree view; any mode other than table or JSON also falls back to tree.
        return switch (mode == null ? DocumentViewMode.TREE_VIEW : mode) {
            case TABLE_VIEW -> DocsViewType.TABLE;
            case JSON_VIEW -> DocsViewType.JSON;
            default -> DocsViewType.TREE;
        };
    }
}
