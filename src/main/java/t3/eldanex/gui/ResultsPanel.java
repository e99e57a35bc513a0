/*
 * Builds a collection tab that runs find queries and shows the results, the generated shell code
 * and the explain plan in three result tabs, beside a side pane that holds either a visual query
 * builder or an AI helper. The constructor lays out the query bar and a horizontal sash with the
 * result tabs on one side and a stack-layout holder on the other. It then restores the persisted
 * sash weights and starts a half-second timer. Query edits set a pending flag under a lock, and
 * refreshVisualQueryBuilder consumes that flag and posts a re-parse of the query text to the
 * display thread. Running a query first waits for a connection through runWhenConnected, then
 * refreshes the shell and explain tabs, while samples from results or a sampler feed the visual
 * builder's field lists.
 */
package t3.eldanex.gui;

import app.eldanex.gui.ResultsTabListener;
import app.eldanex.gui.ResultsTabComposite;
import app.eldanex.gui.NodeSelector;
import app.eldanex.gui.AppWindow;
import com.google.common.util.concurrent.SettableFuture;
import com.mongodb.client.model.Collation;

import java.util.Optional;
import java.util.Timer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.builder.VisualBuilderHost;
import t3.eldanex.gui.chatGPT.aihelper.AiHelpComposite;
import t3.eldanex.gui.chatGPT.aihelper.RegistrationSource;
import t3.eldanex.gui.data.tabs.DataTabHandle;
import t3.eldanex.gui.queries.SavedQuery;
import t3.eldanex.gui.shell.ProfilerPanelBase;
import t3.eldanex.gui.shell.ShellProfilerOptions;
import t3.eldanex.mongodb.query.builder.VisualQueryBuilder;
import app.utils.AppRuntime;
import app.utils.Clipboard2;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.FutureUtils;
import app.utils.QueryFormatter;
import app.utils.QueryHandle;
import t3.utils.ai.AiHelperSupport;
import t3.utils.codegen.ShellFormatter;
import utils.collectionview.CollectionViewTab;
import t3.utils.collection.QueryParser;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionManager;
import app.utils.docsview.DocsViewType;
import app.utils.docsview.DocumentState;
import app.utils.docsview.DocumentEditor;
import app.utils.docsview.EditorContext;
import app.utils.docsview.ResultsUpdateListener;
import app.utils.document.DocumentContainer;
import app.utils.document.DocumentField;
import t3.utils.parsing.JsonParseException2;
import t3.utils.explain.ExplainMode;
import t3.utils.explain.view.ExplainPanel;
import t3.utils.explain.view.ExplainPanelType;
import app.utils.gui.AcceleratorWidget;
import app.utils.gui.TabKind;
import app.utils.gui.ToolbarWidget;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.nodes.DocumentLocation;
import t3.utils.shell.json.parser.JsonParser2;
import t3.utils.mongo.sampling.SampleFetcherImpl;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.query.model.FindQuery;
import t3.utils.query.model.QueryExplanation;
import t3.utils.sampling.SampleFetcher;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsProvider;
import t3.utils.settings.ShortcutChangeListener;
import t3.utils.settings.UserPreferences;
import t3.utils.settings.ai.AiHelperSettings;
import t3.utils.settings.view.DocumentViewMode;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.PipelineBar;
import t3.utils.swt.SashHost;
import t3.utils.swt.SashPane;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.telemetry.Telemetry;

/**
 * Being abstract, it is only instantiated through subclasses, which can override hooks such as
 * isQueryBuilderAllowed.
 */
public abstract class ResultsPanel extends CollectionViewTab implements VisualBuilderHost, SashHost, ToolbarWidget, ResultsUpdateListener {

    /**
     * Tab identifiers passed to addTab for the Result and Explain tabs; onActivated compares the
     * selected item's data against RESULT_TAB_ID.
     */
    private static final String RESULT_TAB_ID = "result_tab";

    private static final String EXPLAIN_TAB_ID = "explain_tab";

    /**
     * Descriptor keys for the sash's two weights, written by saveWeights and read back by
     * restoreWeights.
     */
    private static final String COLL_WEIGHT_KEY = "collWeight";

    private static final String VISUAL_QUERY_WEIGHT_KEY = "visQueryWeight";

    /**
     * Horizontal sash whose first part is the results tab folder and whose second is
     * queryBuilderHolder; weights index 0 and 1 follow that order.
     */
    protected final SashPane sash;

    private final AppWindow appWindow;

    /**
     * Guards pendingRefresh, so that setting it in onQueryEdited cannot interleave with reading
     * and clearing it in refreshVisualQueryBuilder.
     */
    private final Object lock = new Object();

    /**
     * Created as a daemon (second constructor argument true), so its thread does not keep the JVM
     * alive; it is cancelled when the panel is disposed.
     */
    private final Timer refreshTimer;

    /**
     * Second sash part; hidden whenever neither the visual builder nor a docked AI helper is
     * shown.
     */
    private final Composite queryBuilderHolder;

    /**
     * Parent of both the visual query builder and the AI helper; its StackLayout shows one of them
     * through topControl.
     */
    private final Composite visualQueryBuilderPane;

    private final StackLayout stackLayout;

    /**
     * True until showResult receives its first non-null handle, which forces the first sample to
     * be taken from the results.
     */
    protected boolean firstResult;

    protected PipelineBar resultsTabFolder;

    protected ProfilerPanelBase mongoShellPane;

    protected ExplainPanel explainPanel;

    protected UserPreferences preferences;

    protected String shellOutput;

    /**
     * Explain mode for the next run; onQueryReady uses it once and then resets it to
     * QUERY_PLANNER.
     */
    protected ExplainMode explainMode;

    protected Composite resultPane;

    protected AiHelpComposite aiHelperPane;

    /**
     * Set when the query text changed while the visual builder is shown; cleared by every
     * refreshVisualQueryBuilder call, whether or not that call re-parsed.
     */
    private volatile boolean pendingRefresh;

    private Composite explainPane;

    /**
     * Set when onQueryReady has put an explanation into the explain panel, and reset by
     * refreshExplainAndShell after every run, so an old plan is not treated as current.
     */
    boolean explainLoaded;

    /**
     * Latest sample of the collection's fields, taken from results or from the sampler; kept so a
     * visual builder created later still receives it in ensureVisualQueryBuilder.
     */
    private DocumentField sampleDocument;

    /**
     * Null until created, either in the constructor when the restored descriptor has a
     * queryBuilder property or on first opening; every use checks for null or availability.
     */
    private VisualQueryBuilder visualQueryBuilder;

    protected ResultsPanel(final Composite parent, final AppWindow app, final Connection conn,
                           final ClosableTab wrapper, final String database, final String collection) {
        super(parent, SWT.NONE, app.getMongoApp(), conn, wrapper);
        // The timer is created here but only scheduled at the end of the constructor, once the
        // builder pane and sash exist.
        refreshTimer = new Timer("VQBUpdateTimer", true);
        firstResult = true;
        // Preferences named "CollTabQB" hold the sash weights that loadWeights reads and
        // saveWeights writes.
        preferences = SettingsProvider.getInstance().getPreferences("CollTabQB");
        shellOutput = "";
        explainMode = ExplainMode.QUERY_PLANNER;
        explainLoaded = false;

        // Registration in the cache store is paired with an unregister on dispose, so a closed tab
        // does not stay registered.
        AppWindow.getInstance().getCacheStore().register(this);
        addDisposeListener(e -> AppWindow.getInstance().getCacheStore().unregister(this));

        appWindow = app;
        // The panel becomes the closable tab's control before any title is computed, since
        // updateTitle reads getClosableTab.
        wrapper.setControl(this);
        setDatabase(database);
        setCollection(collection);

        setLayout(GridLayoutBuilder.create().padding(0, 0, 0, 8).build());
        configureHost(this, Optional.empty());

        SwtUtils.prepareLayout(this);
        createTopBar(this);
        SwtUtils.prepareLayout(this);
        createQueryPanel(this);
        // The query bar's visibility comes from the global setting at creation time.
        setQueryVisible(AppSettings.getInstance().isQueryVisible());

        sash = new SashPane(this, SWT.HORIZONTAL);
        sash.setLayoutData(GridDataBuilder.create().minSize(4, 4).grab(true, true).padding(0, 10).build());

        // Creating the results tabs before queryBuilderHolder makes them the sash's first part,
        // which is the order saveWeights, restoreWeights and updateLayoutWeights read weights in.
        createResultsTabs(sash);

        queryBuilderHolder = new Composite(sash, SWT.NONE);
        queryBuilderHolder.setLayout(GridLayoutBuilder.createBasic().build());
        queryBuilderHolder.setLayoutData(GridDataBuilder.createFilled().minSize(4, 4).grab(true, true).build());
        visualQueryBuilderPane = new Composite(queryBuilderHolder, SWT.NONE);
        visualQueryBuilderPane.setLayoutData(GridDataBuilder.createFilled().minSize(4, 4).grab(true, true).build());
        stackLayout = new StackLayout();
        visualQueryBuilderPane.setLayout(stackLayout);

        // The AI helper is created only after visualQueryBuilderPane exists, because it is placed
        // inside that pane next to the visual builder.
        createAiHelper();

        // Hands the connection and namespace to the AI helper; nothing happens when no helper was
        // created.
        applyConnection(conn, database, collection);

        // A tab restored from a descriptor with a queryBuilder property gets its visual builder at
        // once instead of on first opening.
        TabDescriptorBase descriptor = Persistable.current();
        if (descriptor != null && descriptor.getProperties().get("queryBuilder") != null) {
            createVisualQueryBuilder();
        }

        // Both side panes start hidden; the toggle further down decides what appears.
        stackLayout.topControl = null;
        queryBuilderHolder.setVisible(false);

        // restoreSash applies the weights stored under this id plus a per-shell key, and its
        // listener writes them back on change unless the shell is gone.
        String id = "CollectionTab.query_builder_sash.";
        Shell shell = getShell();
        SwtUtils.restoreSash(shell, id, sash, e -> {
            if (SwtUtils.isUnavailable(shell)) {
                return;
            }
            AppSettings.getInstance().getUiState().put(id + SwtUtils.sashKey(shell), sash.getWeights());
        });

        // The preference weights, defaulting to 50/50, are then applied over the restored ones.
        sash.setWeights(VisualQueryBuilder.loadWeights(preferences, 50, 50));
        // Inverting the flag here is undone by the toggle inside refreshQueryBuilderLayout, so
        // that call keeps the current open state and applies its visibility; if the builder is
        // meant to be open and the feature prompt is declined, it stays closed.
        queryBuilderCollapsed = !queryBuilderCollapsed;
        refreshQueryBuilderLayout();
        startRefreshTimer();

        // The title is computed only when the tab text is blank, so an existing title is kept.
        if (StringUtils.isBlank(getClosableTab().getText())) {
            updateTitle();
        }

        // Rebuilds the title when the show-database setting changes; the listener is removed on
        // dispose.
        ShortcutChangeListener l = m -> {
            if (m.contains("showDbInCollectionTabs")) {
                updateTitle();
            }
        };

        AppSettings appSettings = AppSettings.getInstance();
        appSettings.addChangeListener(l);
        addDisposeListener(e -> appSettings.removeChangeListener(l));
    }

    /**
     * Always allows the builder here; subclasses may override this hook.
     */
    protected boolean isQueryBuilderAllowed() {
        return true;
    }

    /**
     * Called from the AI helper with its JSON to fill the query bar; sort and projection fall back
     * to "{}" when absent. A null parse result is turned into an exception so it reaches the same
     * error dialog as any other failure, and fields set before a failure keep their new values.
     */
    private void loadScriptQuery(final String json) {
        try {
            FindQuery query = QueryParser.parse(json);
            if (query == null) {
                throw new Exception();
            }
            queryTextBinder.setText(query.getFilterTextTrimmed());
            if (query.getSortDoc() != null) {
                setSort(query.getSortDoc().toJson());
            } else {
                setSort("{}");
            }
            if (query.getProjectionDoc() != null) {
                setProjection(query.getProjectionDoc().toJson());
            } else {
                setProjection("{}");
            }
            skipText.setText(Integer.toString(query.getSkip()));
            limitText.setText(Integer.toString(query.getLimit()));
        } catch (Exception e) {
            MessageDialogs.showErrorMessage(getShell(), "Query Error", "Script does not contain a valid find query");
        }
    }

    /**
     * Executes the query again with the 'executionStats' explain option
     */
    public void refreshExecutionStats() {
        // The mode is put back once the explanation has been received, so later executions use
        // QUERY_PLANNER again.
        setExplainMode(ExplainMode.EXECUTION_STATS);
        refresh();
    }

    /**
     * Sets the explain mode for the next query execution
     */
    public void setExplainMode(ExplainMode explainMode) {
        this.explainMode = explainMode;
    }

    /**
     * Builder edits are pushed into the query bar's text, sort and projection; the builder's run
     * action logs telemetry and runs the query's first page. The builder is created hidden, and
     * refreshQueryBuilderLayout later sets its visibility.
     */
    private void createVisualQueryBuilder() {
        visualQueryBuilder = VisualQueryBuilder.create(visualQueryBuilderPane,
                query -> setQueryText(query),
                sort -> {
                    setSort(sort);
                },
                projection -> {
                    setProjection(projection);
                },
                () -> {
                    Telemetry.INSTANCE.logExecutedVisualQueryBuilder("CollectionTab");
                    runQueryPage(firstPage, 0);
                });
        visualQueryBuilder.setVisible(false);
        visualQueryBuilder.addControlListener(new VisualBuilderResizeListener(this));
    }

    /**
     * Created only when both the legacy AI flag and the AI feature are available; otherwise
     * aiHelperPane stays null, which every AI method checks.
     */
    private void createAiHelper() {
        if (FeatureFlag.AI_HELPER_LEGACY.isEnabled() && AppRuntime.canUseFeature(Feature.AI_HELPER)) {
            aiHelperPane = AiHelpComposite.create(visualQueryBuilderPane,
                    json -> loadScriptQuery((String) json),
                    this::refreshAiHelperLayout,
                    this);
            aiHelperPane.setVisible(false);
            aiHelperPane.addControlListener(new AiHelperResizeListener(this));
        } else {
            aiHelperPane = null;
        }
    }

    /**
     * Refreshes state, then saves the current weights to preferences and gives the AI helper the
     * weight of the second sash part; both steps are skipped once the sash is disposed.
     */
    final void updateLayoutWeights() {
        refreshState();
        if (!sash.isDisposed()) {
            VisualQueryBuilder.saveWeights(preferences, sash.getWeights());
            if (!SwtUtils.isUnavailable(aiHelperPane)) {
                aiHelperPane.setWeight(sash.getWeights()[1]);
            }
        }
    }

    protected void applyConnection(final Connection connection, final String database, final String collection) {
        applyConnectionAndExpand(connection, database, collection, false);
    }

    /**
     * The helper's source is always updated, but its view is refreshed only when expand is true
     * and the helper is currently open.
     */
    protected void applyConnectionAndExpand(final Connection connection, final String database,
                                            final String collection, final boolean expand) {
        if (aiHelperPane == null || connection == null) {
            return;
        }

        aiHelperPane.setSource(connection, database, collection);
        if (expand && aiHelperSelected) {
            aiHelperPane.refreshView();
        }
    }

    protected AppWindow getAppWindow() {
        return appWindow;
    }

    /**
     * Adds three tabs in the order Result, Query Code, Explain; only Result and Explain carry ids.
     * Activating the folder sets tabKind to RESULTS_TAB and deactivating it sets TOP_LEVEL_TAB,
     * which traverseToNext and traverseToPrevious read.
     */
    private void createResultsTabs(final Composite parent) {
        Composite tabsComposite = new Composite(parent, SWT.NONE);
        tabsComposite.setLayoutData(GridDataBuilder.createFilled().minSize(4, 4).span(1, 1).grab(true, true).build());
        tabsComposite.setLayout(GridLayoutBuilder.createGrid().margin(0, 0).padding(8, 8, 0, 0).numColumns(1).build());

        resultsTabFolder = new PipelineBar(tabsComposite, true);
        resultsTabFolder.setLayoutData(GridDataBuilder.createFilled().minSize(4, 4).span(1, 1).grab(true, true).build());

        resultPane = createResultsTab(resultsTabFolder);
        resultsTabFolder.addTab("Result", resultPane, RESULT_TAB_ID);
        resultsTabFolder.addTab("Query Code", createMongoShellTab(resultsTabFolder));
        explainPane = createExplainTab(resultsTabFolder);
        resultsTabFolder.addTab("Explain", explainPane, EXPLAIN_TAB_ID);

        resultsTabFolder.selectTab(resultPane);
        resultsTabFolder.addSelectionListener(new ResultsTabListener(this));

        resultsTabFolder.addListener(SWT.Activate, e -> {
            if (e.type == SWT.Activate) {
                tabKind = TabKind.RESULTS_TAB;
            }
        });

        resultsTabFolder.addListener(SWT.Deactivate, e -> {
            if (e.type == SWT.Deactivate) {
                tabKind = TabKind.TOP_LEVEL_TAB;
            }
        });
        attachListeners();
    }

    /**
     * The panel is built with a vertical scrollbar that is then hidden. docsView is taken from
     * collectionView only after createMainArea has run, and the format toolbar is added only when
     * the saved view mode is not the tree view.
     */
    private Composite createResultsTab(final CTabFolder parent) {
        Composite docspanel = new Composite(parent, SWT.V_SCROLL);
        docspanel.setLayout(GridLayoutBuilder.createGrid().numColumns(1).equalWidth(false).spacing(0, 0).margin(0, 0).padding(0, 0, 0, 0).build());
        docspanel.setLayoutData(GridDataBuilder.create().minSize(4, 4).span(1, 1).grab(true, true).build());
        docspanel.getVerticalBar().setVisible(false);

        createMainArea(docspanel);
        docsView = collectionView.viewContainer;
        docsView.setFocusListener(focusListener);
        docsView.setLayoutData(GridDataBuilder.create().minSize(4, 4).grab(true, true).build());

        createViewToolbar(docspanel);
        if (AppSettings.getInstance().getViewMode() != DocumentViewMode.TREE_VIEW) {
            createFormatToolbar(docspanel);
        }

        applyViewMode(AppSettings.getInstance().getViewMode());
        createStatusBar(docspanel);
        return docspanel;
    }

    /**
     * A shell pane set up for collection tabs; refreshExplainAndShell later fills it and makes it
     * read-only.
     */
    private Composite createMongoShellTab(final CTabFolder parent) {
        mongoShellPane = new ResultsTabComposite(this, parent, SWT.NONE, new ShellTabCallbacks(this), ShellProfilerOptions.COLLECTION_TAB);
        mongoShellPane.setLayout(GridLayoutBuilder.createGrid().numColumns(1).equalWidth(false).spacing(0, 0).margin(0, 0).padding(0, 0, 0, 0).build());
        mongoShellPane.setLayoutData(GridDataBuilder.create().minSize(4, 4).span(1, 1).grab(true, true).build());
        mongoShellPane.setEditorLayoutData(GridDataBuilder.create().minSize(4, 4).span(1, 1).grab(true, true).build());
        return mongoShellPane;
    }

    /**
     * The explain listener is attached to the whole folder, so it sees every tab switch, not only
     * switches to the Explain tab.
     */
    private Composite createExplainTab(final CTabFolder parent) {
        explainPanel = new ExplainPanel(parent, ExplainPanelType.COLLECTION_TAB_BASE);
        parent.addSelectionListener(new ExplainTabListener(this, parent));
        return explainPanel;
    }

    /**
     * Enables or disables the visual query builder, if it exists
     *
     * @param enabled enabled value
     */
    public void setVisualQueryBuilderEnabled(final boolean enabled) {
        if (visualQueryBuilder != null) {
            visualQueryBuilder.setEnabled(enabled);
        }
    }

    /**
     * Runs the callback at once when connected. Otherwise it connects first, drops the callback
     * when no connection came back, stores the result, and posts it to the display thread with
     * asyncExec.
     */
    private void runWhenConnected(final Runnable callback) {
        Connection currentConn = getConnection();
        if (currentConn.isConnected()) {
            callback.run();
        } else {
            FutureUtils.onSuccess(connectAsync(currentConn), (Consumer<Connection>) result -> {
                if (result == null) {
                    return;
                }
                setConnection(result);
                getDisplay().asyncExec(callback);
            });
        }
    }

    /**
     * The returned future is completed from ConnectionManager's connect callback; runWhenConnected
     * continues only on success and ignores a null result.
     */
    public SettableFuture connectAsync(final Connection connection) {
        ConnectionManager cm = ConnectionManager.getInstance();
        SettableFuture future = SettableFuture.create();
        cm.connect(connection.getId(), getShell(), (conn, manager) -> future.set(manager));
        FutureUtils.addCallback(future, (Consumer<Connection>) future::set,
                (Consumer<Throwable>) future::setException);
        return future;
    }

    /**
     * Listening is suspended while the builder clears, then turned back on.
     */
    private void clearVisualQueryBuilder() {
        if (visualQueryBuilder != null) {
            visualQueryBuilder.setListening(false);
            visualQueryBuilder.clear();
            visualQueryBuilder.setListening(true);
        }
    }

    /**
     * Switching namespace drops cachedResult so results from the old collection are not reused,
     * relabels the root document when one is loaded, and updates the title, header, view filter
     * and state.
     */
    public void setNamespace(final String database, final String collection) {
        this.database = database;
        this.collection = collection;
        cachedResult = null;
        DocumentContainer root = docsView.getDocument();
        if (root != null) {
            root.setName(collection);
            root.setStyledName(NamespaceLabels.namespaceLabel(getConnection(), database, collection));
        }
        updateTitle();
        header.setDatabase(database);
        header.setCollection(collection);
        header.layout(true, true);
        docsView.setFilter(collection);
        refreshState();
    }

    @Override
    protected void populateContextMenu(final Menu menu, final DocumentState state) {
        state.setMenuEnabled(true);
        if (currentResult != null && currentResult.isEmpty()) {
            state.setCopyEnabled(false);
        }

        super.populateContextMenu(menu, state);

        new MenuItem(menu, SWT.SEPARATOR);

        // export
        MenuItem item = new AcceleratorWidget(menu, SWT.PUSH);
        item.setText("E&xport...");
        item.setImage(exportIcon);
        item.setEnabled(state.canExport());
        item.addSelectionListener(new ExportItemListener(this));

        // import
        if (state.canImport()) {
            MenuItem importItem = new AcceleratorWidget(menu, SWT.PUSH);
            importItem.setText("&Import...");
            importItem.setImage(exportIcon);
            importItem.addSelectionListener(new ImportItemListener(this));
        }
    }

    /**
     * "Import..." of the export menu: imports documents into this tab's collection.
     */
    void importDocuments() {
        t3.utils.export.importer.ImportStarter.start(AppWindow.getInstance(), getConnection(), getDatabaseName(),
                getCollectionName());
    }

    @Override
    public boolean isVisualQueryBuilderOpen() {
        // The builder counts as open when queryBuilderCollapsed is true; refreshQueryBuilderLayout
        // shows it in that state.
        return queryBuilderCollapsed;
    }

    @Override
    public boolean isAiHelperOpen() {
        return aiHelperSelected;
    }

    /**
     * Creates the builder lazily and replays a sample that was taken before the builder existed.
     */
    private void ensureVisualQueryBuilder() {
        if (visualQueryBuilder != null) {
            return;
        }

        createVisualQueryBuilder();
        if (sampleDocument != null) {
            applySampleDocument(sampleDocument);
        }
    }

    /**
     * The first run is after 500 ms and then every 500 ms; the dispose listener stops the timer
     * thread.
     */
    private void startRefreshTimer() {
        refreshTimer.schedule(new RefreshTask(this), 500, 500);
        addDisposeListener(e -> refreshTimer.cancel());
    }

    @Override
    protected void onQueryEdited() {
        if (queryBuilderCollapsed && !SwtUtils.isUnavailable(visualQueryBuilder)) {
            synchronized (lock) {
                pendingRefresh = true;
            }
        }
    }

    @Override
    public void loadQuery(final SavedQuery query, final boolean run) {
        super.loadQuery(query, run);
        if (queryBuilderCollapsed) {
            onQueryEdited();
        }
    }

    @Override
    protected void onEnter() {
        String newQueryText = getQueryText();
        String projectionText = getProjection();
        String sortText = getSort();

        try {
            JsonParser2 parser = new JsonParser2();
            parser.validate(newQueryText, true, false);
            parser.validate(projectionText, true, false);
            parser.validate(sortText, true, false);
        } catch (JsonParseException2 e) {
            MessageDialogs.showThrowableDialog(getShell(), "Query Error", e);
            return;
        }

        DataTabHandle tab = appWindow.openDataTabFlagged(getTabDescriptor(),
                new DocumentLocation(getConnection(), getDatabaseName(), getCollectionName(), null), false, "CollectionTab");
        Collation collation = getCollation();
        tab.setQuery(newQueryText, projectionText, sortText, getSkip(), getLimit(), isAllowDiskUse(),
                collation == null ? collation : Collation.builder(getCollation()).build());
    }

    @Override
    protected void onExit() {
        try {
            FindQuery findQuery = FindQuery.forNamespace(getConnection(), database, collection)
                    .withQuery(getQueryText(), getProjection(), false).withSort(getSort())
                    .withSkip(getSkip()).withLimit(getLimit());

            findQuery.setAllowDiskUse(isAllowDiskUse());
            findQuery.setCollation(getCollation());

            appWindow.openWithCallbacks(getTabDescriptor(), ct -> TabContentLoader.load(getTabDescriptor().getRoot(), ct, findQuery),
                    e -> {
                    }, "CollectionTab");
        } catch (JsonParseException2 e) {
            MessageDialogs.showThrowableDialog(getShell(), "Query Error", e);
        }
    }

    @Override
    public void refreshQueryBuilderLayout() {
        if (aiHelperItem != null) {
            aiHelperItem.setSelection(false);
            aiHelperSelected = false;
        }
        if (aiHelperPane != null) {
            aiHelperPane.setVisible(false);
        }

        if (!queryBuilderCollapsed && !AppRuntime.promptForFeature(getShell(), Feature.VISUAL_QUERY_BUILDER)) {
            return;
        }

        queryBuilderCollapsed = !queryBuilderCollapsed;
        if (queryBuilderCollapsed) {
            ensureVisualQueryBuilder();
            Telemetry.INSTANCE.logOpenedVisualQueryBuilder("CollectionTab");
        }
        if (visualQueryBuilder != null) {
            queryBuilderHolder.setVisible(queryBuilderCollapsed);
            visualQueryBuilder.setVisible(queryBuilderCollapsed);
            if (queryBuilderCollapsed) {
                stackLayout.topControl = visualQueryBuilder;
                refreshVisualQueryBuilder(true);
            }
            sash.layout(true, true);
        }
        super.refreshQueryBuilderLayout();
    }

    @Override
    public void onActivated() {
        super.onActivated();

        if (!SwtUtils.isUnavailable(resultsTabFolder)) {
            CTabItem item = resultsTabFolder.getSelection();
            if (!SwtUtils.isUnavailable(item)) {
                AppWindow.getInstance().getHostFor(getShell()).setResultsActive(RESULT_TAB_ID.equals(item.getData()));
                AppWindow.getInstance().getHostFor(getShell()).setResultsFocused(RESULT_TAB_ID.equals(item.getData()));
            }
        }
    }

    @Override
    public void showResult(final QueryHandle handle, final boolean preloadData) {
        if (isDisposed()) {
            // check to stop when a tab is closed
            return;
        }

        super.showResult(handle, preloadData);

        boolean firstLoad = handle != null && firstResult;
        boolean isSample = sampleDocument == null || !sampleDocument.isModified();

        if (handle != null && (firstLoad || isSample)) {
            firstResult = false;
            sampleDocument = SampleFetcher.sampleDocument(handle.getResult().getFields(), false, 100);
            applySampleDocument(sampleDocument);
        }
    }

    @Override
    public void runQuery(final int page, final int pagesAhead, final boolean firstTab) {
        if (!AppRuntime.promptForFeature(getShell(), Feature.COLLECTION_TAB)) {
            return;
        }

        runWhenConnected(() -> {
            super.runQuery(page, pagesAhead, firstTab);
            refreshExplainAndShell();

        });
    }

    @Override
    protected void onQueryReady(final QueryExplanation explanation) {
        ExplainMode mode = explainMode;
        setExplainMode(ExplainMode.QUERY_PLANNER);
        if (!AppRuntime.promptForFeature(getShell(), Feature.VISUAL_EXPLAIN)) {
            return;
        }

        // update the 'explain' panel and show it
        explainPanel.setExplanation(explanation, mode);
        resultsTabFolder.selectTab(explainPane);
        explainLoaded = true;
    }

    @Override
    protected void copyQueryToClipboard() {
        if (!queryBuilderCollapsed) {
            super.copyQueryToClipboard();
        } else {
            String text = QueryFormatter.format(collection, visualQueryBuilder.getFilterText(), visualQueryBuilder.getProjectionText(),
                    visualQueryBuilder.getSortText(), getSkip(), getLimit(), isAllowDiskUse(), getCollation());
            Clipboard2.copyText(text);
        }
    }

    @Override
    public void refreshAiHelperLayout() {
        if (isAiHelperUnavailable()) {
            return;
        }

        aiHelperSelected = !aiHelperSelected;
        aiHelperItem.setImage(AiHelperSettings.getInstance().isEnabled() ? IconRegistry.getIcon(IconKey.AiHelper) : IconRegistry.getIcon(IconKey.AiHelperDisabled));
        hideVisualQueryBuilder();

        if (aiHelperPane != null) {
            boolean popped = aiHelperPane.isPoppedOut();
            boolean visible = popped || aiHelperSelected;
            aiHelperPane.setVisible(visible);
            queryBuilderHolder.setVisible(!popped && aiHelperSelected);

            if (aiHelperSelected) {
                stackLayout.topControl = aiHelperPane;
                Telemetry.INSTANCE.logAiHelperOpened(RegistrationSource.COLLECTION.toString());
                refreshVisualQueryBuilder(true);

                if (popped) {
                    aiHelperPane.dismissPopOut();
                }
                aiHelperPane.refreshView();
            }
            sash.layout(true, true);
        }
        super.refreshAiHelperLayout();
    }

    private boolean isAiHelperUnavailable() {
        // Any one of the four conditions blocks the toggle; the feature prompt is evaluated before
        // the null check on the pane.
        return !FeatureFlag.AI_HELPER_LEGACY.isEnabled() || !AppRuntime.promptForFeature(getShell(), Feature.AI_HELPER)
                || aiHelperPane == null || AiHelperSupport.isBlocked();
    }

    private void hideVisualQueryBuilder() {
        // The open flag is cleared only when the toolbar item exists.
        if (queryBuilderItem != null) {
            queryBuilderItem.setSelection(false);
            queryBuilderCollapsed = false;
        }
        if (visualQueryBuilder != null) {
            visualQueryBuilder.setVisible(false);
        }
    }

    @Override
    protected void readSingleDocument() {
        if (!AppRuntime.promptForFeature(getShell(), Feature.COLLECTION_TAB)) {
            return;
        }

        runWhenConnected(() -> {
            super.readSingleDocument();
            refreshExplainAndShell();
        });
    }

    @Override
    protected void saveQueryBuilderState(final TabDescriptorBase descriptor) {
        if (visualQueryBuilder != null) {
            super.saveQueryBuilderState(descriptor);
            descriptor.storeQueryBuilder(visualQueryBuilder);
        }
    }

    @Override
    protected void savePageSize(final TabDescriptorBase descriptor) {
        descriptor.put("resultsTabFolderIndex", resultsTabFolder.getSelectionIndex());

        DocsViewType format = docsView.getViewType();
        if (format == null) {
            format = DocsViewType.TABLE;
        }
        descriptor.put("resultsTabFolderViewType", format.name());

        super.savePageSize(descriptor);
    }

    @Override
    protected void loadPageSize(final TabDescriptorBase descriptor) {
        super.loadPageSize(descriptor);

        int index = (Integer) descriptor.get("resultsTabFolderIndex");
        resultsTabFolder.setSelection(index);

        String df = (String) descriptor.get("resultsTabFolderViewType");
        if (df != null) {
            DocsViewType format = DocsViewType.valueOf(df);
            switch (format) {
                case TABLE:
                    docsView.showTableView();
                    break;
                case TREE:
                    docsView.showTreeView();
                    break;
                case JSON:
                    docsView.showJsonView();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs only when a refresh is pending or forced and the builder is shown and available. The
     * parse is posted to the builder's display thread. A null query or a JSON error leaves the
     * builder unchanged, and it is updated only when matchesQuery returns true for this namespace.
     * pendingRefresh is cleared in every case.
     */
    final void refreshVisualQueryBuilder(final boolean force) {
        synchronized (lock) {
            boolean refresh = pendingRefresh || force;
            refresh = refresh && queryBuilderCollapsed && !SwtUtils.isUnavailable(visualQueryBuilder);
            if (refresh) {
                visualQueryBuilder.getDisplay().asyncExec(() -> {
                    try {
                        FindQuery findQuery = buildFindQueryPaged(false);
                        if (findQuery == null) {
                            return;
                        }

                        if (visualQueryBuilder.matchesQuery(findQuery, database, collection)) {
                            visualQueryBuilder.setListening(false);
                            // Redraw is suspended around apply so the builder repaints once
                            // afterwards rather than for each change.
                            visualQueryBuilder.setRedraw(false);
                            visualQueryBuilder.apply(findQuery);
                            visualQueryBuilder.setListening(true);
                            visualQueryBuilder.setRedraw(true);
                        }
                    } catch (JsonParseException2 e) {
                        // ignored
                    }
                });
            }
            pendingRefresh = false;
        }
    }

    @Override
    public Color getColor() {
        if (getConnection() == null) {
            return null;
        }

        return getConnection().getColors()
                                   .colorFor(getDatabaseName(), Connection.isSystemNamespace(getDatabaseName(),
                                   getCollectionName()) ? "$System" : "$Collections", getCollectionName());
    }

    public void updateTitle() {
        // With the show-database setting on, the title is the database label, a dot, then the
        // namespace label; otherwise it is only the namespace label.
        ClosableTab tab = getClosableTab();
        if (SwtUtils.isUnavailable(tab)) {
            return;
        }

        StyledString string = new StyledString();
        if (AppSettings.getInstance().isShowDbInCollectionTabs()) {
            string.append(NamespaceLabels.databaseLabel(getConnection(), getDatabaseName()));
            string.append(".");
        }
        string.append(NamespaceLabels.namespaceLabel(getConnection(), getDatabaseName(), collection));

        tab.setTitle(string);
        refreshTabState();
    }

    private void refreshExplainAndShell() {
        // Called after each run. Renders the explanation as MongoDB Shell code into shellOutput
        // and into the read-only Query Code tab, and marks the explain tab stale. The explain
        // query is rerun at once only when the explain panel is the selected tab.
        QueryExplanation explanation = getExplanation();
        shellOutput = ShellFormatter.forLanguage("MongoDB Shell").format(explanation);
        mongoShellPane.showExplanation(explanation);
        mongoShellPane.setEditable(false);
        explainLoaded = false;

        if (resultsTabFolder.getSelection() != null && resultsTabFolder.getSelection().getControl() == explainPanel) {
            runFindQuery();
        }
    }

    @Override
    public void onCollectionChanged() {
        if (!isReady()) {
            return;
        }

        super.onCollectionChanged();
        NodeSelector.revealPathByConnection(AppWindow.getInstance(), getConnection(), getDatabaseName(), getCollectionName());
    }

    /**
     * Does nothing unless sampling is enabled and the connection is already open. A null sample
     * root is ignored; otherwise the sample is kept and applied once the builder is available.
     */
    void loadSample() {
        if (!AppSettings.getInstance().isSampleEnabled()) {
            return;
        }

        SampleFetcher sampler = new SampleFetcherImpl();
        Connection conn = getConnection();
        if (!conn.isConnected()) {
            return;
        }

        sampler.sample(conn, getDatabaseName(), getCollectionName(), 50, (root, error) -> {
            if (root == null) {
                return;
            }

            sampleDocument = root;
            SwtUtils.runWhenAvailable(visualQueryBuilder, () -> applySampleDocument(root));
        });
    }

    /**
     * Redraw is restored in finally, so a failing applySample cannot leave the builder frozen; the
     * filter, sort and projection boxes are reset after the new fields arrive.
     */
    private void applySampleDocument(final DocumentField root) {
        if (SwtUtils.isUnavailable(visualQueryBuilder)) {
            return;
        }

        visualQueryBuilder.setRedraw(false);
        try {
            visualQueryBuilder.applySample(root);
            visualQueryBuilder.getFilterBox().reset();
            visualQueryBuilder.getSortBox().reset();
            visualQueryBuilder.getProjectionBox().reset();
        } finally {
            visualQueryBuilder.setRedraw(true);
        }
    }

    @Override
    public void resetTabFocus() {
        tabKind = TabKind.TOP_LEVEL_TAB;
    }

    @Override
    public boolean traverseToPrevious() {
        if (isDisposed()) {
            return false;
        }

        if (tabKind == TabKind.TOP_LEVEL_TAB) {
            return false;
        }

        if (tabKind == TabKind.RESULTS_TAB) {
            resultsTabFolder.traverse(SWT.TRAVERSE_PAGE_NEXT);
        }

        return true;
    }

    @Override
    public boolean traverseToNext() {
        if (isDisposed()) {
            return false;
        }

        if (tabKind == TabKind.TOP_LEVEL_TAB) {
            return false;
        }

        if (tabKind == TabKind.RESULTS_TAB) {
            resultsTabFolder.traverse(SWT.TRAVERSE_PAGE_PREVIOUS);
        }

        return true;
    }

    protected void saveAiHelperState(final TabDescriptorBase descriptor) {
        // The expanded state is stored only when an AI helper exists.
        if (aiHelperPane != null) {
            descriptor.put("aiHelperExpanded", aiHelperSelected);
        }
    }

    protected void saveWeights(final TabDescriptorBase descriptor) {
        // Any layout other than two parts is saved as 50/50.
        int[] weights = sash.getWeights();
        if (weights.length == 2) {
            descriptor.put(COLL_WEIGHT_KEY, weights[0]);
            descriptor.put(VISUAL_QUERY_WEIGHT_KEY, weights[1]);
        } else {
            descriptor.put(COLL_WEIGHT_KEY, 50);
            descriptor.put(VISUAL_QUERY_WEIGHT_KEY, 50);
        }
    }

    protected void restoreWeights(final TabDescriptorBase descriptor) {
        // A missing or non-integer value, or a rejected setWeights, is swallowed and leaves the
        // current weights in place.
        try {
            int[] weights = new int[2];
            weights[0] = (Integer) descriptor.get(COLL_WEIGHT_KEY);
            weights[1] = (Integer) descriptor.get(VISUAL_QUERY_WEIGHT_KEY);
            sash.setWeights(weights);
        } catch (Exception e) {
            // ignored
        }
    }

    protected void restoreCollapsed(final TabDescriptorBase descriptor) {
        // The stored value is written inverted, so a later refreshQueryBuilderLayout call, which
        // flips the flag, ends on the stored state.
        Boolean collapsed = (Boolean) descriptor.get("queryBuilder.collapsed");
        if (collapsed != null) {
            queryBuilderCollapsed = !collapsed;
        }
    }

    // ------------------------------------------------------------------ ResultsUpdateListener
    // The documents view's callbacks: view switches go to the documents view, document changes
    // to the tab's collection view.

    @Override
    public void onViewChanged() {
        refreshState();
    }

    @Override
    public void updateActions() {
        refreshState();
    }

    /** Documents cannot be addressed when the projection leaves out _id. */
    @Override
    public boolean isReadOnly() {
        // After spaces are removed, {"_id" : 0} becomes {"_id":0} and matches, as does
        // {a:1,_id:false}; {_id:1} does not match, so such results stay editable.
        String projection = getProjection();
        return projection != null && projection.replace(" ", "").matches(".*[{,]\"?_id\"?:(0|false)[,}].*");
    }

    @Override
    public boolean isModifiable() {
        return !isReadOnly() && isReady() && getConnection() != null;
    }

    @Override
    public void showTreeView() {
        docsView.showTreeView();
    }

    @Override
    public void showTableView() {
        docsView.showTableView();
    }

    @Override
    public void showJsonView() {
        docsView.showJsonView();
    }

    @Override
    public void viewDocument() {
        docsView.showJsonView();
    }

    @Override
    public void insertDocument() {
        collectionView.insertDocument();
    }

    @Override
    public void copyDocuments() {
        collectionView.copyDocuments();
    }

    @Override
    public void openUpdateDialog(boolean preselectSearch) {
        collectionView.openUpdateDialog(preselectSearch);
    }

    @Override
    public void pasteDocuments() {
        collectionView.pasteDocuments();
    }

    @Override
    public void openRemoveDialog(boolean preselectSearch) {
        collectionView.openRemoveDialog(preselectSearch);
    }

    @Override
    public void followReference() {
        collectionView.followReference();
    }

    @Override
    public void removeDocuments() {
        collectionView.removeDocuments();
    }

    @Override
    public void removeDocument() {
        collectionView.removeDocument();
    }

    @Override
    public void selectAll() {
        if (docsView.isTreeVisible()) {
            docsView.getTreeView().getTreeControl().selectAll();
        } else if (docsView.isTableVisible()) {
            docsView.getTableView().getViewer().getTable().selectAll();
        }
        updateActions();
    }

    @Override
    public void editDocument(java.util.function.Function<EditorContext, DocumentEditor> editorFactory) {
        collectionView.editDocument(editorFactory);
    }
}
