/*
 * An SWT tab for writing SQL against a MongoDB connection, running the statement under the caret
 * or the selected text, and showing its results, the query text, generated code and an explain
 * plan in a lower tab folder. The constructor builds the connection panel, toolbar, editor and
 * results folder in that order, because the completion session reads the panel's collection name
 * and the editor needs that completion engine. A run parses one statement, records it in the
 * shared history and stores it as currentQuery. showResults then hands a SqlQuery to the results
 * view, or opens an AggregateQuery cursor on a background thread and posts the view back to the UI
 * thread. The tab also edits files and saved queries: textChanged, filePath and fileLinked drive
 * the dirty title and the unsaved check. saveState and the package-private constructor write and
 * read the same state keys.
 */
package t3.eldanex.gui.sqltab;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.mongodb.client.MongoCursor;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.ConnectionView;
import app.eldanex.gui.FieldNames;
import app.eldanex.gui.NodeSelector;
import app.eldanex.gui.ObjectType;
import app.eldanex.gui.QueryRequest;
import app.eldanex.gui.StyledLabels;
import app.eldanex.gui.TooltipOwner;
import t3.eldanex.gui.bookmark.FolderView;
import t3.eldanex.gui.bookmark.QueryTabEditor;
import t3.eldanex.gui.bookmark.ResultsPanel;
import t3.eldanex.gui.query.QueryTarget;
import t3.eldanex.gui.events.ConnectionTreeListener;
import t3.eldanex.gui.hints.HintBar;
import t3.eldanex.gui.hints.toggle.HintRefresherFactory;
import t3.eldanex.gui.shell.ProfilerPanelBase;
import t3.eldanex.gui.shell.ShellProfilerOptions;
import t3.eldanex.gui.store.BookmarkItem;
import t3.eldanex.gui.store.CopyMode;
import t3.eldanex.gui.store.FolderRegistry;
import t3.eldanex.gui.store.TabStore;
import t3.eldanex.gui.overlay.SqlTutorial;
import t3.eldanex.gui.queries.SavedQuery;
import t3.eldanex.mongodb.contentassist.DelegatingCompletionProcessor;
import t3.eldanex.mongodb.sql.completion.MongoCompletionEngine;
import app.utils.ActivityLog;
import app.utils.ActivityType;
import app.utils.AppConfig;
import app.utils.AppRuntime;
import app.eldanex.gui.BreadcrumbComposite;
import app.utils.ConnectionScope;
import app.utils.Feature;
import app.utils.FileEditor;
import app.utils.Localizer;
import app.utils.NamedThread;
import app.utils.ParentRefreshable;
import app.utils.QueryHandle;
import app.utils.SearchOptions;
import app.utils.TabType;
import app.utils.connman.Connection;
import app.utils.docsview.DocsLayout;
import t3.utils.docsview.DocumentsViewHost;
import app.utils.docsview.ExportableResults;
import app.utils.docsview.ResultsView;
import t3.utils.docsview.cursor.LiveCursorView;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.text.JsonTextEditor;
import t3.utils.errors.SqlParseException;
import t3.utils.execution.model.AggregateQuery;
import t3.utils.execution.model.QueryItem;
import t3.utils.execution.model.SqlQuery;
import t3.utils.explain.ExplainMode;
import t3.utils.explain.panel.ExplainPanelBase;
import t3.utils.explain.view.ExplainPanelType;
import t3.compare.ui.export.ExportOptions;
import t3.utils.files.FileActions;
import app.utils.gui.AcceleratorWidget;
import app.utils.gui.TabKind;
import app.utils.gui.Searchable;
import app.utils.gui.ToolbarWidget;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.prefs.MessageSeverity;
import t3.utils.gui.dialogs.notify.Notifications;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.bookmarks.BookmarkSaveStatus;
import t3.utils.bookmarks.HistoryAction;
import t3.utils.bookmarks.QueryFolderActions;
import t3.utils.bookmarks.QueryHistoryDialog;
import t3.utils.queries.saved.dialog.QueryTab;
import t3.utils.bookmarks.QueryTabType;
import t3.utils.settings.AppSettings;
import t3.utils.settings.ShortcutChangeListener;
import t3.utils.settings.keys.PrefKey;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.KeyListeners;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.sql.parse.ContextOwner;
import t3.utils.sql.parse.SqlNames;
import t3.utils.sql.parse.SqlParser;
import t3.utils.sql.parse.errors.SqlStatementException;
import t3.utils.sql.parse.session.QuerySession;
import t3.utils.sql.parse.session.QuerySessionInfo;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.telemetry.Telemetry;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.ContainerNode;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.widgets.LoadingPanel;
import t3.utils.swt.PipelineBar;
import t3.utils.widgets.SplitContainer;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;

/**
 * Acts at once as a query editor, connection-tree listener, file editor, exportable result source
 * and persistable tab, so most public methods are callbacks driven from outside this class.
 */
public final class SqlTab extends DocumentTab implements QueryTabEditor, ConnectionTreeListener, ParentRefreshable, ConnectionScope, ExportableResults, Searchable, ToolbarWidget, FileEditor, Persistable {
    /**
     * Main window, used for the documents context of result views and for selecting the tree path
     * in refreshAncestors.
     */
    final        AppWindow          appWindow;
    ProfilerPanelBase         queryCodePanel;
    /**
     * Set inside buildResultsFolder, which also returns it, so it refers to the same folder as
     * resultsTabFolder.
     */
    PipelineBar resultsFolder;
    ExplainPanelBase   explainPanel;
	/**
	 * Passed to setTitlePrefix and read back through getTitlePrefix when updateTabLabel builds the
	 * styled title.
	 */
	private final String sqlPrefix = "SQL: ";
	private       TooltipOwner       connectionPanel;
	/**
	 * Static and shared by every SqlTab; runQuery adds each parsed statement to it, and the
	 * history dialog reads from it.
	 */
	private static final  SqlHistoryStore historyStore = SqlHistoryStore.getInstance();
	/**
	 * Registry of saved queries; isStoredQuery checks ids against it to decide between updating a
	 * saved query and saving a new one.
	 */
	private static final FolderRegistry queryStore = FolderRegistry.QUERIES;
	private       ToolItem           newQueryItem;
	ToolItem           saveItem;
	private       ToolItem           historyItem;
	private       JsonTextEditor                  sqlEditor;
	/**
	 * Results folder with four tabs in a fixed order: Result, SQL Query, Query Code and Explain.
	 * saveResultsTab stores an index into this order.
	 */
	private final PipelineBar                 resultsTabFolder;
	CTabItem resultsTab;
	private Composite           resultContainer;
	/**
	 * Switches the Result tab between the SQL results view, a loading panel while an aggregate
	 * runs, and emptyResultsPanel, which hosts the aggregate view.
	 */
	private StackLayout         resultStack;
	/**
	 * Replaced by each completed aggregate run and null until the first one completes;
	 * getActiveResults may therefore return null.
	 */
	private LiveCursorView aggregateResults;
	private ResultsView    sqlResultsView;
	/**
	 * Parent of the aggregate results view, so making it the top control shows those results after
	 * an aggregate run.
	 */
	private Composite        emptyResultsPanel;
	private JsonTextEditor jsonResultsView;
	private CTabItem           explainTab;

	// view state
	private QueryItem                                 currentQuery           = null;
	/**
	 * True once showResults has started the current query; reset to false by showQueryResults, so
	 * choosing the Result tab again does not rerun the same query.
	 */
	private boolean                                   resultPending;
	/**
	 * Start time of the last aggregate run, shared with the background thread to fill the status
	 * bar.
	 */
	private LocalDateTime                             lastRunTime;
	// file editor
	private String                                    filePath               = null;
	/**
	 * When true, setFilePath also tells the controller to link the path; newScript and showQuery
	 * clear it before clearing the path.
	 */
	private boolean                                   fileLinked             = false;
    private boolean                                   textChanged            = false;
	/**
	 * Set true by explainQuery and false by runQuery.
	 */
	boolean                         explainMode = false;
	/**
	 * Set to RESULTS_TAB when the results folder is activated and to TOP_LEVEL_TAB when it is
	 * deactivated or a file action starts; getResultsFolder and the tab traversal methods read it.
	 */
	TabKind                      focusLevel  = TabKind.TOP_LEVEL_TAB;
	private StyledText                  sqlText;
	private ToolItem           runItem;
	private ToolItem           explainItem;
	/**
	 * Created in setupHints; each run updates the hint toggle label from the current
	 * autoSuggestOn.
	 */
	private Runnable hintRefresher;
	/**
	 * Wraps a MongoCompletionEngine over mongoSession; its auto activation follows autoSuggestOn.
	 */
	private DelegatingCompletionProcessor completionEngine;
	/**
	 * Starts from the global settings value and may be replaced by the value in restored state.
	 */
	private boolean                               autoSuggestOn;
	/**
	 * Holds the connection, database and collection that completion uses; refreshSession and
	 * showQueryResults keep it in step with the tab.
	 */
	private QuerySession     mongoSession;
	private HintBar hintBar;
    /**
     * Tracks the current bookmark, the dirty mark and the linked file for this tab.
     */
    private final ResultsPanel                           tabController;
	/**
	 * toolBar, editorComposite and composite are also used as anchor controls for the feature tour
	 * steps.
	 */
	ToolBar toolBar;
	private Composite                                 editorComposite;
	private final Composite composite;
    private static final String tabName = "SqlTab";

	/**
	 * Factory for a new, not restored, tab: restore is false, so the feature tour may show.
	 */
	public static SqlTab create(Composite parent, int style, Connection cxt, String database, String collection, AppWindow appWindow,
                                ClosableTab tabItem) {
        
		var composite = new SqlTab(parent, style, cxt, database, collection, appWindow, tabItem, false);
		composite.initialize();
        return composite;
	}

	/**
	 * Shared by the factory and the restore constructor; restore only controls whether the feature
	 * tour may appear.
	 */
	private SqlTab(Composite parent, int style, Connection cxt,
                   String database, String collection, AppWindow appWindow,
                   ClosableTab tabItem, boolean restore) {
        super(parent, style, cxt);
        // Guava checkNotNull throws NullPointerException for a null database or app window; a null
        // collection is allowed and only skips the starter query.
        Preconditions.checkNotNull(database, "database");
		Preconditions.checkNotNull(appWindow, "app window");
		// The tab item gets its control before ResultsPanel is built from it.
		tabItem.setControl(this);
		this.tabController = new ResultsPanel(this, tabItem);
		setTitlePrefix(sqlPrefix);

		this.appWindow = appWindow;
		this.autoSuggestOn = AppSettings.getInstance().isShowAutomaticProposals();

		setLayout(GridLayoutBuilder.compact().build());

		// Registered in the app's tab registry for the tab's lifetime; the dispose listener below
		// removes it again.
		AppWindow.getInstance().getTabRegistry().register(this);
		addDisposeListener(event -> AppWindow.getInstance().getTabRegistry().unregister(this));

		// initialize panels
		buildConnectionPanel(this, database, collection);

		// connect to palette
		SwtUtils.connectToPalette(this);

		buildToolbar(this);

		// The connection panel already exists here; the completion engine set up next reads its
		// collection name through createMongoSession, and buildEditor needs that engine, so these
		// steps must keep this order.
		var sashPanel = new SplitContainer(this, SWT.VERTICAL);
		sashPanel.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).build());

		// store connection related info
		this.completionEngine = new DelegatingCompletionProcessor(createMongoSession(), autoSuggestOn);
		// build editing panel
		buildEditor(sashPanel, collection);

		// build result panel
		this.composite = new Composite(sashPanel, 0);
		composite.setLayout(GridLayoutBuilder.compact().extendedMargins(8, 8, 0, 8).build());
		// Results folder is built after the editor, inside the second pane of the vertical split.
		this.resultsTabFolder = buildResultsFolder(composite);
		this.resultsTabFolder.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).build());
		this.resultsTabFolder.addSelectionListener(new ResultsSelectionListener(this));

		// Weights 2 and 3 give the editor two fifths of the height and the results three fifths.
		sashPanel.setWeights(new int[]{2, 3});
		sashPanel.setSashWidth(SwtUtils.scale(8));

		// grab focus
		SwtUtils.runLater(sqlEditor, (Runnable) sqlEditor::setFocus);

		// update
		setTextChanged(false);
		// Sets run and explain icons and tooltips with the current shortcut text; the settings
		// listener below repeats this when shortcuts change.
		updateRunButtons();
		// add refresher
		ShortcutChangeListener listener = list -> SwtUtils.runNow(this, (Runnable) () ->

		{
			// Reacts only when "shortcutManager" is among the changed setting keys.
			if (list.contains("shortcutManager")) {
				updateRunButtons();
			}
		});
		// Listener lives on the global settings object, so it is removed on dispose; otherwise it
		// would keep calling into a disposed tab.
		AppSettings.getInstance().addListener(listener);
		addDisposeListener(event -> AppSettings.getInstance().removeListener(listener));

		tabItem.setShowClose(true);
		tabItem.setControl(this);
		initialize();

		setupPanels();
        // Restored tabs pass restore = true and never show the tour.
        if (!restore) {
            showFeatureTour();
        }


    }

    /**
     * Shows the SQL tab tour once: it stops when the FeatureTour preference equals "A" or the flag
     * is already 1, and sets the flag before showing, so later tabs skip it. Steps 0 to 4 are
     * registered with their anchor controls, or null when there is none.
     */
    private void showFeatureTour() {
		if (AppSettings.getInstance().getValue(PrefKey.FeatureTour).equals("A")) return;
        if (AppSettings.getInstance().getFlags().getInt("feature_tour_sql_tab") == 1) return;

		AppSettings.getInstance().getFlags().setInt("feature_tour_sql_tab", 1);

        SqlTutorial.initialize(getShell());
        SqlTutorial.getInstance().showWelcomeStep();

        // Lets the tutorial react to shell resizes while its steps are shown.
        getShell().addControlListener(new ShellResizeListener(this));
        SqlTutorial.getInstance().registerAction(0, () -> SqlTutorial.getInstance().showWelcomeStep(), null);
        SqlTutorial.getInstance().registerAction(1, () -> SqlTutorial.getInstance().showEditorStep(editorComposite), editorComposite);
        SqlTutorial.getInstance().registerAction(2, () -> SqlTutorial.getInstance().showRunStep(toolBar), toolBar);
        SqlTutorial.getInstance().registerAction(3, () -> SqlTutorial.getInstance().showResultsStep(composite), composite);
        SqlTutorial.getInstance().registerAction(4, () -> SqlTutorial.getInstance().showFinalStep(), null);

    }

    /**
	 * Building the editor which will hold a SQL query
	 */
	private void buildEditor(Composite sashPanel, String collectionName) {
		// container
		var editorContainer = new Composite(sashPanel, 0);
		editorContainer.setLayout(GridLayoutBuilder.compact().spacing(8, 0).build());
		// editor
		this.editorComposite = new Composite(editorContainer, SWT.NONE);
		editorComposite.setLayout(GridLayoutBuilder.compact().spacing(1, 1).build());
		editorComposite.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).build());
        editorComposite.addPaintListener(event -> SwtUtils.paintBorder(event.gc, editorComposite));

		// The editor gets the completion engine built in the constructor, so completionEngine must
		// be set before this method runs.
		this.sqlEditor = new JsonTextEditor(editorComposite, 0, EditorLanguage.SQL, 6, completionEngine);
		sqlEditor.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).build());
		sqlEditor.addEditorListener(new EditorEventListener(this));
		setupHintsEditor(sqlEditor, "sqlEditor");
		// Hint bar below the editor; setupHints and setupTutorialLink later fill it only while it
		// is alive.
		this.hintBar = new HintBar(editorComposite, sqlEditor, 10);
		// listeners
		this.sqlText = sqlEditor.getViewer().getTextWidget();
		// Fires on every text change, including text set by code, which is why newScript,
		// showQuery and loadFileContent call setTextChanged(false) after setting text.
		sqlText.addModifyListener(event -> {
			setTextChanged(true);
			updateRunButtons();
		});

		var shortcuts = createShortcuts();
		// Run, explain and new script shortcuts are bound on the text widget only.
		KeyListeners.attachToText(sqlText, shortcuts);
		sqlText.addSelectionListener(new CollectionInfo(this));

		// For collection orders the starter text is "select *\nfrom orders;\n" with the caret at
		// offset 8, just after "select *"; a name SqlNames does not accept as simple is wrapped in
		// square brackets.
		if (!StringUtils.isBlank(collectionName)) {
			var coll = SqlNames.isSimpleName(collectionName) ? collectionName : "[" + collectionName + "]";
			var query = "select *\nfrom " + coll + ";\n";
			sqlText.setText(query);
			sqlText.setCaretOffset("select *".length());
		}

		var menu = sqlEditor.getContextMenu();
		// Context menu listener is given the menu itself so it can fill it when shown.
		menu.addMenuListener(new ContextMenuListener(this, menu));

	}

	/**
	 * Also assigns mongoSession as a side effect; it reads connectionPanel, so it must run after
	 * buildConnectionPanel.
	 */
	private MongoCompletionEngine createMongoSession() {
        this.mongoSession = new QuerySession(null);
		mongoSession.setInfo(new QuerySessionInfo(getConnection(), getDatabaseName(), connectionPanel.getCollectionName()));
        return new MongoCompletionEngine(mongoSession);
    }

    public TooltipOwner getConnectionPanel() {
        return connectionPanel;
    }

    /**
     * Updates the existing session in place; if no session exists yet, it builds a new session and
     * completion engine and installs that engine in the editor.
     */
    public void refreshSession() {
		if (mongoSession != null) mongoSession.setInfo(new QuerySessionInfo(getConnection(), getDatabaseName(), connectionPanel.getCollectionName()));
		else {
            this.completionEngine = new DelegatingCompletionProcessor(createMongoSession(), autoSuggestOn);
            sqlEditor.setCompletionProcessor(completionEngine);
		}
    }

    /**
     * Restores a tab from saved state: the shared constructor runs with no connection, then
     * results tab, editor and view state are restored, and the connection is set last through a
     * callback. The keys read here must match those written by saveState.
     */
    SqlTab(InputAction state, ComponentParams params) {
        this((Composite) params.get("parent"), (Integer) state.get("style"), null,
                (String) state.get("connectionInfo.database"),
                (String) state.get("connectionInfo.collection"),
                (AppWindow) params.get("appWindow"),
                (ClosableTab) params.get("tabItem"), true);

        beginRestore();
        restoreResultsTab(state);
        restoreEditorState(state);
        restoreViewState(state);

        // A missing key keeps the value taken from global settings.
        if (state.get("showAutomaticProposals") != null) {
            autoSuggestOn = (Boolean) state.get("showAutomaticProposals");
            this.completionEngine.setAutoActivation(autoSuggestOn);
        }
        // Refreshes the hint toggle label to match the restored autoSuggestOn.
        hintRefresher.run();
        // Once the connection is restored, the panel gets it and refreshSession points completion
        // at it.
        restoreConnection(state, (Consumer<Connection>) connection -> {
            connectionPanel.setConnection(connection);
            getParent().redraw();
            refreshSession();
        });
    }

    /**
	 * Updates the tab title.
	 */
	public void updateTabLabel(String collName) {
		// Does nothing when the tab item is missing or disposed.
		var tabItem = getTabItem();

		if (SwtUtils.isNullOrDisposed(tabItem))
		{
			return;
		}

		var string = new StyledString();
		string.append(getTitlePrefix());
		string.append(StyledLabels.databaseLabel(getConnection(), getDatabaseName()));
		// The collection is appended only when the setting is on and the name is not empty, giving
		// "SQL: " then the database label, ".", and the collection label.
		if (AppSettings.getInstance().showCollectionInTabTitle() && !Strings.isNullOrEmpty(collName)) {
			string.append(".");
			string.append(StyledLabels.collectionLabel(getConnection(), getDatabaseName(), collName));
		}

		tabItem.setTitle(string);
		// The tooltip uses the plain text of the same styled title.
		tabItem.setToolTipText(string.getString());

		// refreshTitle then sets the controller's dirty mark if the text changed and, for a
		// file-backed tab, puts the file name back as the title.
		refreshTitle();
	}

	/**
	 * Builds the connection selection panel
	 */
	private void buildConnectionPanel(Composite parent, String db, String coll) {
		var container = new Composite(parent, 0);
		container.setLayout(GridLayoutBuilder.compact().extendedMargins(8, 8, 5, 5).build());
		container.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
		// Connection panel for a collection-level target; the database, collection and connection
		// getters of this tab all read from it.
		this.connectionPanel = TooltipOwner.create(container, getConnection(), db, coll, ObjectType.COLLECTION, Optional.empty());
		connectionPanel.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
	}

	/**
	 * Builds the toolbar items
	 */
	private void buildToolbar(Composite parent) {
		var container = new Composite(parent, 0);
		container.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());

		// Six-column row with the toolbar in the first cell.
		container.setLayout(GridLayoutBuilder.swtDefaults().numColumns(6).margins(0, 0).spacing(8, 5).build());

		// add toolbar
		this.toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(container);
		// Alignment values 1 and 16777216 are SWT.BEGINNING and SWT.CENTER, so the toolbar sits
		// left and is centred vertically.
		toolBar.setLayoutData(GridDataBuilder.fillDefaults().align(1, 16777216).build());

		this.runItem = new ToolItem(toolBar, SWT.PUSH);
		runItem.setText("Run statement");
        // Run and explain buttons call runQuery and explainQuery through their listeners, the same
        // methods the editor shortcuts use.
        runItem.addSelectionListener(new RunStatementListener(this));

		// spacer
		SwtUtils.addSpacer(toolBar, 4);

		this.explainItem = new ToolItem(toolBar, SWT.PUSH);
		explainItem.setText("Explain statement");
		explainItem.addSelectionListener(new ExplainStatementListener(this));

		// separator
		SwtUtils.addSeparator(toolBar);

		this.newQueryItem = new ToolItem(toolBar, SWT.PUSH);
		newQueryItem.setText("New");
		newQueryItem.setImage(IconRegistry.get(IconKey.DocumentAdd));
		ShortcutUtils.applyTooltipWithoutSuffix(newQueryItem, "New query", ShortcutAction.SQL_NEW_SCRIPT);
        newQueryItem.addSelectionListener(new NewScriptListener(this));

        // spacer
		SwtUtils.addSpacer(toolBar, 4);

		// The popup menu is parented on the shell, not the tab, so it is disposed with the tab
		// here; it also serves the drop-down of the save item below.
		var menu = new Menu(getShell(), SWT.POP_UP);
		addDisposeListener(event -> menu.dispose());
		SwtUtils.attachMenu(toolBar, menu);
		menu.addMenuListener(new FileMenuListener(this, menu));


		// Gives the load control callbacks for the bookmark dialog, the file dialog and opening
		// one saved query.
		new QueryRequest(toolBar, queryStore, this::loadQuery, this::openFile, this::openSavedQuery);

		// save file
		boolean a = AppRuntime.isAvailable(Feature.SAVED_QUERIES_AND_HISTORY);
		this.saveItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		saveItem.setText(a ? "Save query" : "Save file");
		saveItem.setImage(IconRegistry.get(IconKey.Save));
		saveItem.addSelectionListener(new SaveMenuListener(this, menu));
		ShortcutUtils.applyTooltipWithoutSuffix(saveItem, "Save the current query", ShortcutAction.MAIN_MENU_QUERY_SAVE_QUERY);

		// query history
        if (AppRuntime.isAvailable(Feature.SAVED_QUERIES_AND_HISTORY)) {
            SwtUtils.addSpacer(toolBar, 4);

            this.historyItem = new ToolItem(toolBar, SWT.NONE);
            historyItem.setImage(IconRegistry.get(IconKey.History));
            historyItem.setText("Query history");
            historyItem.setToolTipText("Search query history");
            historyItem.addSelectionListener(new HistoryClickListener(this));
        }
	}

	/** The id of the SQL tab kind (the type id of the queries it saves). */
	public static String getTabId() {
		// Type id from SqlTabType.
		return SqlTabType.typeId();
	}

	/**
	 * The editor gets focus first, then the query is applied; the true flag is passed on to
	 * tabController.setCurrentBookmark as its second argument.
	 */
	private void openSavedQuery(SavedQuery query) {
		sqlText.setFocus();
		applyBookmark(query, true);
	}

	/**
	 * Adds "Load Query" listener
	 */
	final void addLoadQueryItem(Menu menu) {
        // Without the saved-queries feature, the menu gets no Load query item.
        if (!AppRuntime.isAvailable(Feature.SAVED_QUERIES_AND_HISTORY)) return;
        var item = new AcceleratorWidget(menu, SWT.NONE);
		item.setText("&Load query");
		item.setImage(IconRegistry.get(IconKey.Open));
		// Event type 13 is SWT.Selection, so choosing the item opens the bookmark dialog.
		item.addListener(13, event -> loadQuery());
		ShortcutUtils.applyAccelerator(item, ShortcutAction.MAIN_MENU_QUERY_LOAD_QUERY);
	}

	/**
	 * Opens the load query window
	 */
	@Override
	public void loadQuery() {
		// Same as openBookmarks, including its two feature checks.
		openBookmarks();
	}

	/**
	 * Adds "Load File" listener
	 */
	final void addLoadFileItem(Menu menu) {
		var item = new AcceleratorWidget(menu, SWT.NONE);
		item.setText("&Load file");
		item.setImage(IconRegistry.get(IconKey.OpenFile));
		item.addListener(13, event -> openFile());
		ShortcutUtils.applyAccelerator(item, ShortcutAction.MAIN_MENU_FILE_OPEN_FILE);
	}

	/**
	 * Opens the file explorer to load a SQL query
	 */
	private void openFile() {
		// Returns without opening a file when checkAvailable reports the SQL feature unavailable.
		if (!AppRuntime.checkAvailable(getShell(), Feature.SQL_QUERY))
		{
			return;
		}

		// Focus goes back to the top level before the file action, so getResultsFolder returns
		// null and tab traversal is left to the caller.
		focusLevel = TabKind.TOP_LEVEL_TAB;
		FileActions.openFile(this);
	}

	/**
	 * Adds "Save Query" listener
	 */
	final void addSaveQueryItem(Menu menu) {
        if (!AppRuntime.isAvailable(Feature.SAVED_QUERIES_AND_HISTORY)) return;
        var item = new AcceleratorWidget(menu, SWT.NONE);
		item.setText("&Save query");
		item.setImage(IconRegistry.get(IconKey.Save));
		item.addListener(13, event -> saveQuery());
		ShortcutUtils.applyAccelerator(item, ShortcutAction.MAIN_MENU_QUERY_SAVE_QUERY);
	}

	/**
	 * Saves a SQL query from input fields
	 */
	@Override
	public boolean saveQuery() {
		// Returns false when saved queries are unavailable, so nothing is stored.
		if (!AppRuntime.isAvailable(Feature.SAVED_QUERIES_AND_HISTORY)) return false;
		return saveQueryWithFeature(HistoryAction.QUERY_SAVE_BUTTON);
	}

	/**
	 * Saves the editor text as a saved query. If the tab's current bookmark is still in the store,
	 * the user is asked: CANCEL returns false, SAVE overwrites that query, any other answer saves
	 * a new one. Otherwise it is always saved as new. The result is whether saving happened.
	 */
	public boolean saveQueryWithFeature(HistoryAction action) {
		var query = createQueryFromEditor();
		if (query == null)
		{
			return false;
		}

		// Null when the tab has no current bookmark; isStoredQuery then returns false.
		var selected = (SavedQuery) tabController.getCurrentBookmark();
		if (isStoredQuery(selected)) {
			boolean result;
			switch (QueryFolderActions.askSaveChanges(getShell(), selected.getDisplayName(), t3.eldanex.gui.sqltab.SqlQuery.getKindLabel())) {
				case CANCEL:
					result = false;
                    break;
				case SAVE:
					result = updateSavedQuery(selected, query, action);
					break;
				// Any answer other than CANCEL or SAVE goes this way.
				default:
					result = saveNewQuery(query, false, action);
			}

			return result;
		}

		return saveNewQuery(query, false, action);
	}

	/**
	 * Adds "Save Query As" listener
	 */
	final void addSaveQueryAsItem(Menu menu) {
        if (!AppRuntime.isAvailable(Feature.SAVED_QUERIES_AND_HISTORY)) return;
        AcceleratorWidget item = new AcceleratorWidget(menu, SWT.NONE);
        item.setText("&Save query as");
		item.setImage(IconRegistry.get(IconKey.SaveAs));
		item.addListener(13, event -> saveQueryAs());
		ShortcutUtils.applyAccelerator(item, ShortcutAction.MAIN_MENU_QUERY_SAVE_QUERY_AS);
	}

	/**
	 * Saves a query with a new name. If the current query item exists, its
	 * folder and name are carried over.
	 */
	@Override
	public boolean saveQueryAs() {
        // Returns false without saving when the saved-queries feature is unavailable or the editor
        // is gone.
        if (!AppRuntime.isAvailable(Feature.SAVED_QUERIES_AND_HISTORY)) return false;
        var query = createQueryFromEditor();
		if (query == null) {
			return false;
		}

		var original = (SavedQuery) tabController.getCurrentBookmark();
		if (isStoredQuery(original)) {
			query.setFolderId(original.getFolderId());
			query.setName(original.getName());
		}

		// selectRoot is true only when the tab's bookmark is still stored.
		return saveNewQuery(query, isStoredQuery(original), HistoryAction.QUERY_SAVE_AS_BUTTON);
	}

	/**
	 * Null-safe; a bookmark whose id is no longer in the store counts as not stored, so saving it
	 * creates a new query.
	 */
	public boolean isStoredQuery(SavedQuery query) {
		return (query != null && queryStore.contains(query.getId()));
	}

	/**
	 * Adds "Save As File" listener
	 */
	final void addSaveFileItem(Menu menu) {
		var item = new AcceleratorWidget(menu, SWT.NONE);
		item.setText("&Save file");
		item.setImage(IconRegistry.get(IconKey.SaveAsFile));
		item.addListener(13, event -> saveFile());
		ShortcutUtils.applyAccelerator(item, ShortcutAction.MAIN_MENU_FILE_SAVE_FILE);
	}

	/**
	 * Saves the SQL query to a file
	 */
	final void saveFile() {
		// Focus goes back to the top level before FileActions saves, like the other file actions.
		focusLevel = TabKind.TOP_LEVEL_TAB;
		FileActions.saveFile(this);
	}

	/**
	 * Adds "Save File As" listener
	 */
	final void addSaveFileAsItem(Menu menu) {
		var item = new AcceleratorWidget(menu, SWT.NONE);
		item.setText("&Save file as");
		item.setImage(IconRegistry.get(IconKey.SaveAsFile));
		item.addListener(13, event -> saveFileAs());
		ShortcutUtils.applyAccelerator(item, ShortcutAction.MAIN_MENU_FILE_SAVE_FILE_AS);

	}

	/**
	 * Saves the file under a different name
	 */
	private void saveFileAs() {
		focusLevel = TabKind.TOP_LEVEL_TAB;
		FileActions.saveFileAs(this);
	}
	/**
	 * Both steps do nothing when the hint bar is not alive.
	 */
	private void setupPanels() {
		setupHints();
		setupTutorialLink();
	}

	/**
	 * Does nothing unless canReplaceContent allows it. The link is cleared before the path, so
	 * setFilePath(null) does not ask the controller to link a null path; the dirty flag is reset
	 * after clearing because the modify listener marks the cleared text as changed.
	 */
	final void newScript() {
		if (canReplaceContent()) {
			// clear screen
			sqlEditor.setText("");
			// clear any fields
			setFileLinked(false);
			setTextChanged(false);
			setFilePath(null);
			// disable all result fields
			getController().clearSelection();
			getController().updateState();
			refreshState();
			refreshActions();
		}
	}

	private void setupTutorialLink() {
		if (SwtUtils.isAlive(hintBar)) {
			hintBar.setLinkText("Datapad SQL Tutorial");
			// Program.launch opens the tutorial address with the system's handler.
			hintBar.addLinkListener(13, event -> Program.launch(AppConfig.SQL_TUTORIAL.getUrl()));
		}
	}

	/**
	 * Adds SQL hints for the query items
	 */
	void setupHints() {
		// Does nothing without a live hint bar, and hintRefresher then stays unset.
		if (SwtUtils.isAlive(hintBar)) {
			hintBar.setHintText("Use SQL Query to auto-suggest hints as you type");
			// The refresher reads autoSuggestOn through a supplier, so each run shows the current
			// value rather than the one at setup.
			hintRefresher = HintRefresherFactory.create(hintBar.getToggleLabel(), () -> autoSuggestOn);
			hintRefresher.run();
			hintBar.addToggleListener(13, event -> toggleAutoSuggest());
		}
	}

	/**
	 * Flips auto suggestion, stores it in global settings so new tabs start with it, updates this
	 * tab's completion engine and refreshes the toggle label.
	 */
	private void toggleAutoSuggest() {
		autoSuggestOn = !autoSuggestOn;
		AppSettings.getInstance().setShowAutomaticProposals(autoSuggestOn);
		completionEngine.setAutoActivation(autoSuggestOn);
		hintRefresher.run();
		refreshActions();
	}

	private TabStore createTabStore() {
		// A new store object is made on each call, keyed by the SQL tab copy mode.
		return new TabStore(CopyMode.SQLTAB.getStoreKey());
	}

	/**
	 * Opens a query history for SQL
	 */
	public void openHistory() {
        // Opens the shared dialog on its history view, only if the saved-queries feature is
        // available.
        if (!AppRuntime.checkAvailable(getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
            return;
        }
        createQueryDialog(true).open();
	}

	/**
	 * Opens a SQL query bookmarks editor
	 */
	public void openBookmarks() {
        // Requires both the SQL feature and the saved-queries feature; either missing returns
        // without a dialog.
        if (!AppRuntime.checkAvailable(getShell(), Feature.SQL_QUERY)) {
            return;
        }

        if (!AppRuntime.checkAvailable(getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
            return;
        }

        createQueryDialog(false).open();
	}

	@Override
	public QueryHistoryDialog createQueryDialog(t3.utils.bookmarks.TabKind kind) {
		// HISTORY maps to the history view; any other kind opens the bookmark view.
		return createQueryDialog(kind == t3.utils.bookmarks.TabKind.HISTORY);
	}

	/**
	 * Creates the dialog used to hold both bookmarks and history
	 */
	private QueryHistoryDialog createQueryDialog(boolean history) {
        // The dialog gets both stores. Picking an item calls applyBookmark with the dialog's
        // history flag, and its save callback stores only SavedQuery bookmarks as new queries,
        // ignoring other types.
        return new QueryHistoryDialog(getShell(), QueryTabType.SQL_TAB, history ? t3.utils.bookmarks.TabKind.HISTORY
				: t3.utils.bookmarks.TabKind.BOOKMARK, Optional.empty(), historyStore, queryStore, (item, isHistory) -> applyBookmark((BookmarkItem) item, (Boolean) isHistory),
                null, (action, bookmark) -> {
					if (bookmark instanceof SavedQuery) {
						saveNewQuery((SavedQuery) bookmark, false, (HistoryAction) action);
					}
				});
	}

	/**
	 * Logs only when a bookmark is current, and reports whether the editor text differs from it.
	 */
	public void logBookmarkExecuted() {
			SavedQuery query = (SavedQuery) tabController.getCurrentBookmark();
		if (query != null) {
			Telemetry.INSTANCE.logBookmarkExecuted(QueryTab.SQL_TAB.getTabName(), !query.isSameAs(createQueryFromEditor()));
		}
	}

	/**
	 * Assigns the current bookmark item to the tab
	 */
	public void applyBookmark(BookmarkItem bookmark, boolean isHistoryView) {
		// Ignored when the editor is gone, the bookmark is null, or canReplaceContent refuses.
		if (SwtUtils.isNullOrDisposed(sqlEditor) || bookmark == null) return;
        if (!canReplaceContent()) return;

		// For a query whose text has 25 characters, the range becomes 25 to 25: the caret sits at
		// the end with nothing selected.
		sqlEditor.setText(bookmark.toString());
		var index = sqlEditor.getText().length();
		sqlEditor.setSelectedRange(index, index);
		// The bookmark must be a SavedQuery at runtime because of this cast.
		showQuery((SavedQuery) bookmark, isHistoryView);
		refreshActions();
	}

	/**
	 * Updates a saved SQL query with the editor's query
	 */
	private boolean updateSavedQuery(SavedQuery original, SavedQuery updated, HistoryAction action) {
		// Copying id, folder and name from the original makes the store replace that entry instead
		// of adding one; the target becomes the tab's current connection, database and collection.
		updated.setId(original.getId());
		updated.setFolderId(original.getFolderId());
		updated.setName(original.getName());
		updated.setConnectionInfo(new QueryTarget(getConnectionId(), getDatabaseName(), getCollectionName()));
		updated.updateModified();

		// The store compares original with updated; the returned status is logged and gives this
		// method's result.
		BookmarkSaveStatus status = queryStore.update(original, updated);
		Telemetry.INSTANCE.logBookmarkEdited(QueryTab.SQL_TAB, action, status);

		showQuery(updated, true);
		Notifications.DEFAULT.show(getShell(), MessageSeverity.INFO, updated.getLabel() + " has been successfully updated.");
		return status.isSaved();
	}

	/**
	 * Saves a new SQL query through the {@link FolderView}
	 */
	private boolean saveNewQuery(SavedQuery query, boolean selectRoot, HistoryAction action) {
		// Only the text of the argument is used: a new bookmark is built from it, and
		// FolderView.saveBookmark handles the save with showQuery as its callback and the tab's
		// current target.
		var bookmark = t3.eldanex.gui.sqltab.SqlQuery.create(query.getQueryText(), new AtomicBoolean());
		return FolderView.saveBookmark(getShell(), bookmark, selectRoot, action, QueryTab.SQL_TAB, this::showQuery,
				new QueryTarget(getConnectionId(), getDatabaseName(), getCollectionName()));
	}

	/**
	 * Given an input query, this text panel and others are updated
	 */
	private void showQuery(SavedQuery query, boolean isBookmark) {
		// clear editor fields
		setFileLinked(false);
		setTextChanged(false);
		setFilePath(null);
		// The controller tracks this query as the tab's current bookmark.
		tabController.setCurrentBookmark(query, isBookmark);
		refreshState();
	}

	/**
	 * Creates a SQL query item from the editor text
	 */
	private SavedQuery createQueryFromEditor() {
		// Returns null when the text widget is gone; every save path treats null as a failed save.
		if (SwtUtils.isNullOrDisposed(sqlText)) {
			Logger.warn("Text edit is null or disposed, cannot create SQLItem");
			return null;
		}
		return new t3.eldanex.gui.sqltab.SqlQuery(sqlText.getText(), Instant.now());
	}

	/**
	 * Returns the results tab folder only if it is the focus of the SQL editor
	 */
	public CTabFolder getResultsFolder() {
		// Non-null only while the results folder has focus and has at least one tab.
		if (focusLevel == TabKind.RESULTS_TAB) {
			if (resultsTabFolder.getItemCount() == 0) {
				return null;
			}
			return resultsTabFolder;
		}

		return null;
	}

	/**
	 * Builds the four result tabs in order: Result (a stacked container), SQL Query (query text),
	 * Query Code and Explain. The stack starts on the SQL results view.
	 */
	private PipelineBar buildResultsFolder(Composite parent) {
		this.resultsFolder = new PipelineBar(parent, true);

		// result tab item
		this.resultContainer = new Composite(resultsFolder, 0);
		this.resultStack = new StackLayout();
		resultContainer.setLayout(resultStack);

		this.sqlResultsView = new QueryResultsView(this, resultContainer, DocsLayout.SQL_QUERY, appWindow.getDocumentsContext(), getConnection(), AppSettings.getInstance().getDefaultViewMode(), Feature.SQL_QUERY);
		sqlResultsView.setEmbedded(true);
		sqlResultsView.setTabItem(getTabItem());

		// Stays empty until an aggregate run places its result view inside it.
		this.emptyResultsPanel = new Composite(resultContainer, 0);
		emptyResultsPanel.setLayout(GridLayoutBuilder.swtDefaults().build());

		this.resultStack.topControl = sqlResultsView;
		this.resultsTab = resultsFolder.addTab("Result", resultContainer);

		// query json item
		this.jsonResultsView = new JsonTextEditor(resultsFolder, 0, EditorLanguage.JAVA_JSON, 5);
		resultsFolder.addTabWithTooltip("SQL Query", "The SQL query that was run.", jsonResultsView);

		// query code panel
		this.queryCodePanel = new ProfilerPanelBase(resultsFolder, 0, ShellProfilerOptions.SQL_TAB);
		queryCodePanel.setLayout(GridLayoutBuilder.fillDefaults().numColumns(1).equalWidth(false).margins(0, 0).spacing(0, 0).extendedMargins(0, 0, 0, 0).build());
		queryCodePanel.setLayoutData(GridDataBuilder.swtDefaults().align(4, 4).span(1, 1).grab(true, true).build());
		queryCodePanel.setPanelLayoutData(GridDataBuilder.swtDefaults().align(4, 4).span(1, 1).grab(true, true).build());
		// The code panel needs its language selector and viewer before refreshCode can show
		// anything.
		queryCodePanel.createLanguageSelector();
		queryCodePanel.createCodeViewer();
		queryCodePanel.refreshCode();

		resultsFolder.addTabWithTooltip("Query Code", "The equivalent query code in the selected language.", queryCodePanel);

		// explain panel
		this.explainPanel = new ExplainPanel(this, resultsFolder, ExplainPanelType.SQL_TAB);
		this.explainTab = resultsFolder.addTab("Explain", explainPanel);
		resultsFolder.addSelectionListener(new ResultsTabSelectionListener(this));
		// The Result tab is selected first, so a first run shows results at once.
		resultsFolder.setSelection(resultsTab);
		SwtUtils.styleTabFolder(resultsFolder);
		resultsFolder.addFocusListener(new FocusTracker(this));

		resultsFolder.addSelectionListener(new ExplainTabSelectionListener(this));

		// Event types 26 and 27 are SWT.Activate and SWT.Deactivate, so focusLevel follows whether
		// the results folder is active.
		resultsFolder.addListener(26, event -> {
			if (event.type == 26) {
				focusLevel = TabKind.RESULTS_TAB;
			}
		});
		resultsFolder.addListener(27, event -> {
			if (event.type == 27) {
				focusLevel = TabKind.TOP_LEVEL_TAB;
			}
		});

		return resultsFolder;
	}

	/**
	 * Creates the shortcut table that will allow users to run and explain SQL
	 * queries from {@link SqlTab}
	 */
	private ShortcutTable createShortcuts() {
		// These bindings are attached only to the SQL text widget, so they act while the editor
		// has focus.
		var shortcuts = new ShortcutTable();

		// run/explain against selection, or query at statement
		shortcuts.bindAction(ShortcutAction.SQL_RUN_SELECTED_OR_STATEMENT_AT_CURSOR).bindRunnable(this::runQuery);
		shortcuts.bindAction(ShortcutAction.SQL_EXPLAIN_SELECTED_OR_STATEMENT_AT_CURSOR).bindRunnable(this::explainQuery);
		shortcuts.bindAction(ShortcutAction.SQL_NEW_SCRIPT).bindRunnable(this::newScript);

		return shortcuts;
	}

	/**
	 * Runs SQL query
	 */
	final void runQuery() {
		// Runs the selected text, or else the statement at the caret; a parse failure has already
		// shown an error, so nothing else happens.
		if (!AppRuntime.checkAvailable(getShell(), Feature.SQL_QUERY))
			return;

		var query = getSelectedQuery();
		if (query == null) {
			Logger.warn("Selected SQL query is null! Not performing sql operation.");
			return;
		}

		// store in history
		historyStore.add(new t3.eldanex.gui.sqltab.SqlQuery(query.sql, Instant.now()));

		showQueryResults(query);
		explainMode = false;
		queryCodePanel.clearCode();

		// handle case to change explain mode
		if (resultsTabFolder.getSelection() != null && resultsTabFolder.getSelection().getControl() == explainPanel) {
			explainQuery();
		}

		// Logs whether the run used an edited copy of the current bookmark.
		logBookmarkExecuted();
	}

	/**
	 * Explains SQL query
	 */
	final void explainQuery() {
		// Requires the visual explain feature; on a parse failure nothing changes, otherwise the
		// Explain tab is selected.
		if (!AppRuntime.checkAvailable(getShell(), Feature.VISUAL_EXPLAIN))
			return;

		var query = getSelectedQuery();
		if (query != null) {
			explainResult(query);
			resultsTabFolder.setSelection(explainTab);
			explainMode = true;
		}
	}

	/**
	 * Parses the selected text, or else the statement at the cursor
	 */
	private ExplainQuery getSelectedQuery() {
		// A selection wins over the caret; returns null when parsing failed.
		var statement = hasSelection() ? parseSelectedQuery() : parseQueryAtCursor();
		return statement != null ? new ExplainQuery(this, statement) : null;
	}

	/**
	 * Parses only the selected text and requires exactly one statement: "select 1; select 2" gives
	 * two and is raised as an error. Every failure is shown in a dialog and returns null.
	 */
	private ContextOwner parseSelectedQuery() {
		try {
			var statements = SqlParser.parse(sqlText.getSelectionText());

			// ensure single query
			if (statements.size() != 1) {
				throw new SqlStatementException("Selected text must contain a single SQL query.");
			}

			return statements.statementAt(0);
		} catch (SqlParseException ex) {
			Logger.warn(ex);
			MessageDialogs.showError(getShell(), "Unable to run SQL query", "Failed to parse selected text as SQL query", ex);
			// The parser position is relative to the selection, so the start of the selection is
			// added: a selection starting at 40 with an error at 5 puts the caret at 45.
			sqlText.setSelection(sqlText.getSelection().x + ex.getPosition());
			updateRunButtons();
		} catch (Exception e) {
			Logger.warn(e);
			MessageDialogs.showError(getShell(), "Unable to run SQL statement", "Failed to parse selected text as SQL query", e);
		}
		return null;
	}

	private ContextOwner parseQueryAtCursor() {
		try {
			// Parses the whole text and picks the statement that contains the caret offset; error
			// positions here are already offsets in the full text.
			return SqlParser.parse(sqlText.getText()).statementAt(sqlText.getCaretOffset());
		} catch (SqlParseException ex) {
			Logger.warn(ex);
			MessageDialogs.showError(getShell(), "Unable to run SQL query", "Failed to parse SQL query at cursor", ex);
			sqlText.setSelection(ex.getPosition());
		} catch (Exception e) {
			Logger.warn(e);
			MessageDialogs.showError(getShell(), "Unable to run SQL query", "Failed to parse SQL query at cursor", e);
		}
		return null;
	}

	/**
	 * Displays to the results tab window the result of a query.
	 */
	private void showQueryResults(ExplainQuery query) {
		// usage logging, times SQL run
		Telemetry.INSTANCE.logExecutedQueryInSqlTab(resultsTabFolder.getSelection().getText(), AppSettings.getInstance().getDefaultViewMode().toString(), hasSelection() ? "selection" : "cursor");


		// display query item JSON/code
		var json = query.getQueryText();
		// The SQL Query tab shows the text of the statement that was run.
		jsonResultsView.setText(json);
		Logger.debug("Running Query: {0}", json);

		// store query item before run
		currentQuery = query.toQueryItem();
		// Clearing the flag lets the next showResults run this new query.
		resultPending = false;
		// show now if the result tab is selected
		if (resultsTabFolder.getSelection() == resultsTab) {
			showResults();
		} else {
			// mark as dirty for deferred run
			sqlResultsView.invalidate();
		}

		// update query item panel(s)
		queryCodePanel.setQuery(currentQuery);
		// Query Code gets the new query and regenerates its code.
		queryCodePanel.refreshCode();

		// post
		if (!StringUtils.isBlank(currentQuery.getCollection())) {
			// update session
			mongoSession.getContext().setCollection(currentQuery.getCollection());

			// When the statement names a collection, the session, connection panel, tab title and
			// activity log all follow it.
			connectionPanel.setCollectionName(currentQuery.getCollection());
			updateTabLabel(currentQuery.getCollection());
			ActivityLog.record(getTabItem(), ActivityType.SQL, StyledLabels.databaseLabel(getConnection(), getDatabaseName()), StyledLabels.collectionLabel(getConnection(), getDatabaseName(), currentQuery.getCollection()));
			connectionPanel.refreshLabel();
			updateConnectionState();
		}
	}

	/**
	 * Display the explain plan for a query item
	 */
	private void explainResult(ExplainQuery query) {
		// Explains with the QUERY_PLANNER mode through explainPlan.
		Logger.debug("Explaining Query: {0}", query.getQueryText());
		explainPlan(query.toQueryItem());
	}

	/**
	 * Shows the results of the current query unless they are already shown
	 */
	final void showResults() {
		// Returns early when the feature is unavailable, a run is already pending, or no query has
		// been run. A SqlQuery goes to the SQL results view; an AggregateQuery runs on a
		// background thread; any other type only sets resultPending.
		if (!AppRuntime.checkAvailable(getShell(), Feature.SQL_QUERY))
			return;

		// skip when pending
		if (resultPending)
			return;

		// ignore unqueried tab
		if (currentQuery == null || sqlResultsView == null)
			return;

		if (currentQuery instanceof SqlQuery) {
			// display SQL-based query
			resultStack.topControl = sqlResultsView;
			// The stack switch only shows after the container is laid out again.
			resultContainer.layout(true, true);

			try {
				// Errors from the run are shown in a dialog, and resultPending is still set, so
				// the query is not retried until the next run.
				sqlResultsView.run(getConnection(), currentQuery);

			} catch (Exception e) {
				Logger.warn(e);
				MessageDialogs.showError(getShell(), "Unable to run query", "Unable to run query", e);
			}
		} else if (currentQuery instanceof AggregateQuery) {
			// run and display in background
			var canceled = new AtomicBoolean(false);
			// Cancelling only sets the flag; the thread checks it after openCursor returns, so a
			// slow open is not interrupted but its result is dropped.
			var loadingPanel = new LoadingPanel(resultContainer, 0, true, true, () -> canceled.set(true));
			resultStack.topControl = loadingPanel;
			resultContainer.layout(true, true);

			// The previous aggregate view gets a new query handle while the new run loads.
			if (aggregateResults != null) {
				aggregateResults.resetCursor(new QueryHandle(), true);
			}

			// run in background
			lastRunTime = LocalDateTime.now();
			// lastRunTime is shared with the background thread for the status bar start time.
			loadingPanel.setStartTime(lastRunTime);

			var aggregateQuery = (AggregateQuery) currentQuery;
			// openCursor runs off the UI thread; every widget update below is posted back through
			// runLater.
			new NamedThread(() -> {
				var start = Instant.now();
				try {
					var cursor = aggregateQuery.openCursor();
					// After a cancel, only the finally block's switch to the empty panel is
					// posted.
					if (canceled.get())
						return;
					// Measures only the time to open the cursor: a one-second open gives a
					// duration of one second, whatever paging comes later.
					var elapsed = Duration.between(start, Instant.now());
					// The view is created on the UI thread from the opened cursor, then given
					// timing and status bar values.
					SwtUtils.runLater(this, (Runnable) () -> {
						createAggregateResults(aggregateQuery, cursor);
						aggregateResults.setExecutionTime(elapsed);
						aggregateResults.getStatusBar().setStartTime(lastRunTime);
						aggregateResults.getStatusBar().setDuration(elapsed);
						aggregateResults.getStatusBar().setEndTime(LocalDateTime.now());
					});

				} catch (Exception e) {
					Logger.warn(e);
					SwtUtils.runLater(this, (Runnable) () -> {
						MessageDialogs.showFailure(getShell(), "Aggregate Query Failed", e);
					});
				} finally {
					// Runs after success, failure or cancel and switches to emptyResultsPanel,
					// which holds the new aggregate view on success and nothing new otherwise.
					SwtUtils.runLater(this, (Runnable) () -> {
						resultStack.topControl = emptyResultsPanel;
						resultContainer.layout(true, true);
					});
				}
			}, "SQL - Run Aggregate Query").start();
		}
		// set editor flag
		resultPending = true;
	}

	/**
	 * Loads the aggregate results with the given cursor.
	 */
	private void createAggregateResults(AggregateQuery query, MongoCursor cursor) {
		// Disposes the previous aggregate view before building a new read-only one inside
		// emptyResultsPanel, using the batch size from settings.
		if (aggregateResults != null)
			aggregateResults.dispose();

		aggregateResults = new AggregateCursorView(this, emptyResultsPanel, DocsLayout.SQL_QUERY, query, null, cursor, appWindow.getDocumentsContext(), AppSettings.getInstance().getDefaultViewMode(), null, AppSettings.getInstance().getBatchSize(), Feature.SQL_QUERY);
		Connection cxt = getConnection();
		aggregateResults.setConnection(cxt);
		aggregateResults.setDatabase(query.getDatabase());
		aggregateResults.setEmbedded(true);
		aggregateResults.setEditable(false);
		aggregateResults.setTabItem(getTabItem());
		aggregateResults.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).build());
	}

	/**
	 * Explains the SQL query against a given connection
	 */
	private void explainPlan(QueryItem query) {
		// Always uses the QUERY_PLANNER explain mode.
		explainPanel.explain(query, ExplainMode.QUERY_PLANNER);
	}

	/**
	 * Retrieves the view database name
	 */
	@Override
	public String getDatabaseName() {
		// Null-safe, because the connection panel does not exist during the first part of
		// construction.
		return connectionPanel == null ? null : connectionPanel.getDatabaseName();
	}

	/**
	 * Retrieves the view collection name
	 */
	@Override
	public String getCollectionName() {
		// Null-safe for the same reason as getDatabaseName.
		return connectionPanel == null ? null : connectionPanel.getCollectionName();
	}

	/**
	 * Returns the table view depending on the query type
	 */
	public ExportableResults getActiveResults() {
		// result view
		if (AppRuntime.hasFeature(Feature.SQL_QUERY))
			showResults();

		// Calling showResults first runs any deferred query. A SqlQuery returns the SQL view;
		// anything else, including no query yet, returns aggregateResults, which may be null.
		if (currentQuery instanceof SqlQuery) {
			return sqlResultsView;
		}

		return aggregateResults;
	}

	/**
	 * Exports results from the table view
	 */
	@Override
	public void exportResults() {
		var maybeExportable = getActiveResults();
		// The instanceof test also fails on null, so a tab with no results shows the message
		// instead.
		if (maybeExportable instanceof ExportableResults && maybeExportable.getResults() != null) {
			((ExportableResults) maybeExportable).exportResults();
		} else {
			MessageDialogs.showMessage(getShell(), "Export", "No exportable results");
		}
	}

	/**
	 * Exports results from the table view
	 */
	@Override
	public void exportResultsTo(ExportOptions options) {
		// fetch active results
		var maybeExportable = getActiveResults();
		// Does nothing without results, but the window status is refreshed either way.
		if (maybeExportable instanceof ExportableResults) {
			((ExportableResults) maybeExportable).exportResultsTo(options);
		}

		appWindow.refreshStatus();
	}

	/**
	 * update the tab label
	 */
	private void updateTitleFromFile(String path) {
		// A path gives its file name as title; with no path and no file, the title is the
		// collection name, or empty when there is none.
		if (path != null) {
			setTitleFromPath(path);
		} else if (filePath == null) {
			setTabTitle(Strings.nullToEmpty(getCollectionName()));
		}
	}

	/**
	 * Sets the title of the tab item to the file name of a path
	 */
	private void setTitleFromPath(String path) {
		// For a path ending in queries/report.sql the title becomes "report.sql".
		var fileName = new File(path).getName();
		setTabTitle(fileName);
	}

	/**
	 * Refreshes title bar
	 */
	private void setTabTitle(String title) {
		// Does nothing when no tab item is found or it is disposed.
		var item = SwtUtils.findTabItem(this);
		if (item != null && !item.isDisposed()) {
			item.setText(title);
		}
	}

	/**
	 * Updates the dirty title
	 */
	private void updateDirtyTitle(boolean dirty) {
		// ignore unsavable
		if (filePath == null)
			return;

		// A dirty file named report.sql is shown as "report.sql*"; tabs without a file keep their
		// title.
		var title = getFileName();
		if (dirty) {
			title += "*";
		}

		setTabTitle(title);
	}

	@Override
	public void refresh() {
		// Refresh reruns from the current selection or caret, not the last run query.
		runQuery();
	}

	/**
	 * Performs search within current view
	 */
	@Override
	public void search(SearchOptions options) {
		FileActions.search(this, options);
	}

	@Override
	public void refreshAncestors() {
		// Moves the tree selection only while this tab is selected and a database is known.
		if (isSelectedTab() && getDatabaseName() != null) {
			NodeSelector.selectPathByConnection(appWindow, getConnection(), getDatabaseName(), getCollectionName());
		}
	}


	public TabType getKind() {
		return TabType.SQL_TAB;
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	@Override
	public void setFilePath(String path) {
		// UI work is wrapped in syncExec so the method can be called from any thread; each call
		// also adds the path to the recent files store.
		this.filePath = path;

		// Only a linked tab asks the controller to link the new path, after clearing its bookmark
		// selection.
		if (this.fileLinked) {
			getDisplay().syncExec(() -> {
				tabController.clearSelection();
				tabController.linkFile(filePath);
			});
		}

		getDisplay().syncExec(this::refreshActions);

		// recent files
		createTabStore().addRecentFile(path);
	}

	@Override
	public String getFileName() {
		// Falls back to the FileEditor default name when no file is attached.
		if (filePath != null) {
			return new File(filePath).getName();
		} else {
			return FileEditor.super.getFileName();
		}
	}


	@Override
	public boolean isFileLinked() {
		return fileLinked;
	}

	@Override
	public void setFileLinked(boolean linked) {
		// Refreshes the actions on the UI thread after changing the link flag.
		this.fileLinked = linked;
		getDisplay().syncExec(this::refreshActions);
	}

	/**
	 * True when the text changed since the last load or reset, or when a linked file no longer
	 * exists on disk.
	 */
	@Override
	public boolean isUnsaved() {
		// check if text has change, or file no longer exists
		return textChanged || (fileLinked && !new File(filePath).exists());
	}

	@Override
	public void setTextChanged(boolean status) {
		// refreshTitle updates the dirty mark, the actions and the file title.
		this.textChanged = status;
		refreshTitle();
	}

	/**
	 * Only sets the controller's dirty mark, never clears it, and then refreshes actions and the
	 * file title on the UI thread.
	 */
	private void refreshTitle() {
		if (textChanged) {
			getDisplay().syncExec(tabController::markDirty);
		}
		getDisplay().syncExec(() -> {
			refreshActions();
			updateDirtyTitle(textChanged);
		});
	}

	@Override
	public void onScriptError(String error, Exception e) {
		// The error is logged even when the tab is already disposed; the dialog is posted with
		// asyncExec so the calling thread does not wait.
		Logger.error(e, error);
		if (isDisposed())
			return;

		getDisplay().asyncExec(() -> MessageDialogs.showError(getShell(), "SQL Query Script Error", error, e));
	}

	@Override
	public boolean isOpen() {
		return !isDisposed();
	}

	@Override
	public boolean loadFileContent(String path, String encoding) throws Exception {
		if (isDisposed())
			return false;

		var content = Localizer.loadText(path, encoding);
		setFilePath(path);

		getDisplay().syncExec(() -> {
			if (isDisposed())
				return;

			sqlEditor.setText(content);
			setTextChanged(false);
			setTitleFromPath(filePath);

			((ClosableTab) SwtUtils.findTabItem(this)).stopLoading();
		});
		return true;
	}

	@Override
	public String getTextContent() throws Exception {
		// Returns null once the tab is disposed.
		if (isDisposed())
			return null;

		return sqlEditor.getText();
	}

	@Override
	public boolean saveFileContent(String path, String encoding) throws Exception {
		if (isDisposed()) {
			return false;
		}

		// The text is read on the UI thread through syncCall and then written to the file on the
		// calling thread.
		Localizer.saveText(path, getDisplay().syncCall(sqlEditor::getText), encoding);

		getDisplay().syncExec(() -> {
			setTitleFromPath(path);
		});

		return true;
	}

	@Override
	public Feature getAppFeature() {
		// SQL_QUERY is the feature this tab belongs to.
		return Feature.SQL_QUERY;
	}

	public void resetFocus() {
		// After this, getResultsFolder returns null and tab traversal is left to the caller.
		focusLevel = TabKind.TOP_LEVEL_TAB;
	}

	/**
	 * Returns false when disposed or when the tab itself has focus, so the caller handles it;
	 * while the results folder has focus and has tabs, it moves within that folder and returns
	 * true.
	 */
	@Override
	public boolean selectPreviousTab() {
		// ignore when disposed
		if (isDisposed())
			return false;

		// skip if tab has focus
		if (focusLevel == TabKind.TOP_LEVEL_TAB)
			return false;

		// traverse the results tab folder
		if (focusLevel == TabKind.RESULTS_TAB) {
			if (resultsTabFolder.getItemCount() == 0)
				return false;

			resultsTabFolder.traverse(SWT.TRAVERSE_PAGE_NEXT);
		}

		return true;
	}

	/**
	 * Same rules as selectPreviousTab, moving in the opposite direction within the results folder.
	 */
	@Override
	public boolean selectNextTab() {
		// ignore when disposed
		if (isDisposed())
			return false;

		// skip if tab has focus
		if (focusLevel == TabKind.TOP_LEVEL_TAB)
			return false;

		// traverse the results tab folder
		if (focusLevel == TabKind.RESULTS_TAB) {
			if (resultsTabFolder.getItemCount() == 0)
				return false;

			resultsTabFolder.traverse(SWT.TRAVERSE_PAGE_PREVIOUS);
		}

		return true;
	}

	@Override
	public void logOpenedFile(String connectionId) {
		// Records that a file was opened in a SQL tab for the given connection.
		Telemetry.INSTANCE.logOpenedFileInSqlTab(connectionId);
	}

	@Override
	public void refreshOnCollectionUpdate(Connection updated, ContainerNode original, CollectionNode revised, String collName) {
		var tabItem = getTabItem();

		if (SwtUtils.isNullOrDisposed(tabItem))
		{
			return;
		}

		if (updated == null || original == null || revised == null || getCollectionName() == null) {
			return;
		} else if (!getConnection().getId().equals(updated.getId())) {
			return;
		} else if (!getDatabaseName().equals(original.getName())) {
			return;
		} else if (!getCollectionName().equals(revised.getName())) {
			return;
		}

		getConnectionPanel().setCollectionName(collName);
		getConnectionPanel().layout(true, true);
		ActivityLog.record(tabItem, ActivityType.SQL, FieldNames.qualify(original.getName(), original.getPath()),
				FieldNames.qualify(collName, revised.getPath()));
		connectionPanel.refreshLabel();
	}

	@Override
	public void onDocumentChanged(Connection updated, String dbName, String collName) {
		// only update if same connection
		if (updated == null) {
			return;
		}
		if (getConnectionId() == null || !getConnectionId().equals(updated.getId())) {
			return;
		}

		// only update if same database
		if (getDatabaseName() == null || !getDatabaseName().equals(dbName)) {
			return;
		}

		// only update if same query item
		if (!(collName == null || getCollectionName() != null && getCollectionName().equals(collName))) {
			return;
		}
		refreshState();
		connectionPanel.setDatabaseName(getDatabaseName());
		connectionPanel.setCollectionName(getCollectionName());
		connectionPanel.layout(true, true);
		connectionPanel.redraw();
	}

	final boolean hasSelection() {
		// True when at least one character is selected, which makes runs use the selection.
		return sqlText.getSelectionCount() > 0;
	}

	/**
	 * Tooltips include the current shortcut text, so this reruns whenever shortcut settings
	 * change.
	 */
	final void updateRunButtons() {
		runItem.setImage(IconRegistry.get(IconKey.Run));

		String note = "";
		ShortcutUtils.applyTooltip(runItem, "Run SQL statement at cursor", ShortcutAction.SQL_RUN_SELECTED_OR_STATEMENT_AT_CURSOR, note);

		// explain
		explainItem.setImage(IconRegistry.get(IconKey.Explain));
		note = "";
		ShortcutUtils.applyTooltip(explainItem, "Explain SQL statement at cursor", ShortcutAction.SQL_EXPLAIN_SELECTED_OR_STATEMENT_AT_CURSOR, note);
	}

	public ResultsPanel getController() {
		return tabController;
	}

	public TooltipOwner getConnectionView() {
		return connectionPanel;
	}

	/**
	 * isSaved true overwrites the given query with the editor text; false saves the editor text as
	 * a new query.
	 */
	public void saveChanges(SavedQuery query, boolean isSaved) {
		if (isSaved) {
			updateSavedQuery(query, createQueryFromEditor(), HistoryAction.QUERY_SAVE_UNSAVED_CHANGES);
		} else {
			saveNewQuery(createQueryFromEditor(), false, HistoryAction.QUERY_SAVE_UNSAVED_CHANGES);
		}
	}

	/**
	 * Writes the keys the restore constructor reads; style is always stored as 0, and the
	 * connection panel is stored as content.
	 */
	public InputAction saveState() {
		var state = new InputAction();

		state.put("showAutomaticProposals", autoSuggestOn);
		state.put("style", 0);
		saveTabState(state);
		saveEditorState(state);
		saveViewState(state);
		saveState(state);
		state.setContent(connectionPanel);

		saveConnectionInfo(state);
		saveResultsTab(state);

		return state;
	}

	private void saveConnectionInfo(InputAction state) {
		// Null names are stored as "", which passes the non-null check on the database when the
		// tab is restored.
		state.put("connectionInfo.database", Strings.nullToEmpty(getDatabaseName()));
		state.put("connectionInfo.collection", Strings.nullToEmpty(getCollectionName()));
	}

	private void saveResultsTab(InputAction state) {
		// Stores an index into the fixed order Result, SQL Query, Query Code, Explain.
		state.put("selectedResultsTabIndex", resultsTabFolder.getSelectionIndex());
	}

	private void restoreResultsTab(InputAction state) {
		// The state must hold an Integer under this key; restore selects the same results tab.
		var index = (int) state.get("selectedResultsTabIndex");
		resultsTabFolder.setSelection(index);
	}

    /**
     * Saved state serves as the tab descriptor.
     */
    public TabDescriptorBase getState() {
        return saveState();
    }

    /**
     * The bookmark must be a SavedQuery at runtime; ownership means its id is still in the query
     * store.
     */
    public boolean isSavedQueryOwned(BookmarkItem bookmark) {
        return isStoredQuery((SavedQuery) bookmark);
    }
}
