/*
 * Builds the query side of a collection tab and wires it to a CollectionView that runs the find of
 * its fields. The field getters turn blank or unreadable input into defaults. buildFindQueryPaged
 * assembles them into a FindQuery, which the view pulls through its buildQuery override. runQuery
 * pushes the fields into the view and picks a refresh, a fresh run recorded in the shared HISTORY,
 * or a page jump; a run asked while the view is busy waits in pendingRun and is replayed on the UI
 * thread. Results of the active request become Documents kept in currentResult and cachedResult,
 * and the create methods must run before the field accessors and the run methods.
 */
package utils.collectionview;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationStrength;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.CollectionTab;
import app.eldanex.gui.ExportRequest;
import app.eldanex.gui.ObjectType;
import app.eldanex.gui.TooltipOwner;
import app.utils.Clipboard2;
import app.utils.QueryFormatter;
import app.utils.QueryHandle;
import app.utils.QueryResult;
import app.utils.connman.Connection;
import app.utils.docsview.CollectionView;
import app.utils.docsview.ContextMenuBuilder;
import app.utils.docsview.DocsViewPanel;
import app.utils.docsview.DocumentState;
import app.utils.docsview.EditorContext;
import app.utils.document.DocumentField;
import app.utils.gui.CollectionTabType;
import app.utils.gui.TabKind;
import t3.eldanex.gui.ExportDocumentsListener;
import t3.eldanex.gui.bookmark.FolderView;
import t3.eldanex.gui.bookmark.QueryTabEditor;
import t3.eldanex.gui.bookmark.SourceKind;
import t3.eldanex.gui.query.QueryStore;
import t3.eldanex.gui.query.QueryTarget;
import t3.utils.bookmarks.HistoryAction;
import t3.utils.bookmarks.QueryHistoryDialog;
import t3.utils.bookmarks.QueryTabType;
import t3.eldanex.gui.queries.SavedQuery;
import t3.eldanex.mongodb.app.AppConnections;
import t3.utils.app.AppProxy;
import t3.utils.collection.QueryParser;
import t3.utils.command.CommandBuilder;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.nodes.DocumentLocation;
import t3.utils.parsing.JsonParseException2;
import t3.utils.query.model.FindQuery;
import t3.utils.query.model.QueryExplanation;
import t3.utils.settings.view.DocumentViewMode;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.tabs.TabDescriptorBase;

/**
 * The query side of a collection tab: the header and the query fields (filter, projection, sort,
 * skip, limit, collation, disk use). The documents view of the collection ({@link CollectionView}:
 * paging, views, count, document and field actions) runs the find of these fields on the tab's
 * connection; subclasses add the results pages (explain, query code), the visual query builder and
 * the AI helper.
 */
public abstract class CollectionViewTab extends CollectionTab implements app.utils.docsview.DocsMenuListener, QueryTabEditor {

    /** The page {@link #runQuery} reads again: the one the documents view shows. */
    protected static final int SHOWN_PAGE = -1;

    /** The history of the queries of collection tabs. */
    static final QueryStore HISTORY = new QueryStore("collection", SourceKind.COLLECTION.getTypeId());

    protected final AppConnections mongoApp;
    private final ClosableTab closableTab;
    /**
     * Kept here as well as in the superclass; setConnection updates both, and also the header and
     * the view when they exist.
     */
    private Connection connection;

    /**
     * The namespace that the find, history entries, export and tooltip read; the header and the
     * documents view take it once, at creation, so it must be set before createTopBar and
     * createMainArea.
     */
    protected String database;
    protected String collection;

    /**
     * The filter field; getQueryText falls back to {} when it is blank, null or disposed.
     */
    protected Text queryTextBinder;
    /**
     * The skip and limit fields; number turns blank, negative or non-numeric text into 0.
     */
    protected Text skipText;
    protected Text limitText;
    private Text projectionText;
    private Text sortText;
    /**
     * The collation as JSON; blank means no collation.
     */
    private Text collationText;
    private Button diskUseButton;
    /**
     * The parent of all the query fields; setQueryVisible hides it and takes it out of the grid
     * layout.
     */
    private Composite queryPanel;

    /** The page a fresh run starts at. */
    protected int firstPage = 0;

    /** True while the visual query builder is shown. */
    protected boolean queryBuilderCollapsed;
    /**
     * Mirrored into the AI helper toggle by refreshState; this class only reads it.
     */
    protected boolean aiHelperSelected;
    /**
     * Reset to TOP_LEVEL_TAB whenever a control carrying focusListener gains focus.
     */
    protected TabKind tabKind = TabKind.TOP_LEVEL_TAB;

    /** The documents view of the tab's collection; {@link #docsView} is its panel of views. */
    protected CollectionView collectionView;
    /**
     * This class never assigns it; until it is set, isReady is false and runQuery does nothing.
     */
    protected DocsViewPanel docsView;
    /** Formats values for the documents view. */
    protected final app.utils.ConnectionInfo context = new app.utils.ConnectionInfo();
    /**
     * Attach this to controls so that focusing them marks the tab as top level again.
     */
    protected final FocusListener focusListener = new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
            tabKind = TabKind.TOP_LEVEL_TAB;
        }
    };

    protected TooltipOwner header;
    protected ToolItem queryBuilderItem;
    protected ToolItem aiHelperItem;
    protected Image exportIcon;

    /** The documents of the page shown, null before the first run. */
    protected List<Document> currentResult;
    /** The result kept for the namespace shown; dropped when the namespace changes. */
    protected QueryHandle cachedResult;

    /** The run asked for while the view was busy (e.g. a query set right after opening): done after it. */
    private Runnable pendingRun;

    /**
     * Only stores the collaborators; no widget exists yet, so the create methods must follow
     * before any field accessor is used.
     */
    protected CollectionViewTab(Composite parent, int style, AppConnections mongoApp, Connection connection, ClosableTab wrapper) {
        super(parent, style);
        this.mongoApp = mongoApp;
        this.connection = connection;
        // Calls the superclass directly rather than this class's setConnection, whose header and
        // view updates have nothing to act on yet.
        super.setConnection(connection);
        this.closableTab = wrapper;
        // The export icon is looked up once, here, and reused by createFormatToolbar.
        this.exportIcon = IconRegistry.get(IconKey.TaskExport);
    }

    // ------------------------------------------------------------------ connection and namespace

    public Connection getConnection() {
        return connection;
    }

    /**
     * Updates every holder of the connection so that the header and later runs use the new one;
     * the widgets are touched only when they exist and are not disposed.
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
        super.setConnection(connection);
        if (header != null && !header.isDisposed()) {
            header.setConnection(connection);
        }
        if (collectionView != null) {
            collectionView.setConnection(connection);
        }
    }

    public String getDatabaseName() {
        return database;
    }

    public String getCollectionName() {
        return collection;
    }

    /**
     * Only changes the stored name: buildFindQueryPaged, the history and the tooltip pick it up,
     * while the header and the documents view keep the name they were created with.
     */
    public void setDatabase(String database) {
        this.database = database;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public ClosableTab getClosableTab() {
        return closableTab;
    }

    /** The tab folder this tab sits in. */
    public TabContainer getTabDescriptor() {
        // Assumes the wrapper's parent is a TabContainer; the cast throws otherwise.
        return (TabContainer) closableTab.getParent();
    }

    public boolean isReady() {
        // False until the tab is built and connected, and again once it is disposed; runQuery
        // checks this first.
        return !isDisposed() && connection != null && docsView != null;
    }

    /** Unsaved: a document JSON editor of the documents view holds changes not written yet. */
    @Override
    public boolean isUnsaved() {
        // The second value of the pair is read as the count of dirty editors, and any count above
        // 0 makes the tab unsaved.
        return collectionView != null && ((Integer) collectionView.getDirtyEditors().getSecond()) > 0;
    }

    // ------------------------------------------------------------------ building the tab

    /** Lets page up/down with Ctrl move between the results pages while they have the focus. */
    protected void configureHost(Composite host, Optional<Object> options) {
        // Sets doit to false only when the subclass actually moved the page, so that otherwise
        // SWT's own page traversal still happens.
        host.addListener(SWT.Traverse, e -> {
            if (e.detail == SWT.TRAVERSE_PAGE_NEXT && traverseToNext()) {
                e.doit = false;
            } else if (e.detail == SWT.TRAVERSE_PAGE_PREVIOUS && traverseToPrevious()) {
                e.doit = false;
            }
        });
        // The options, when given, are stored on the host under a fixed key.
        options.ifPresent(data -> host.setData("collectionTab.options", data));
    }

    /** The namespace header and the toolbar with the query builder and AI helper toggles. */
    protected void createTopBar(Composite parent) {
        // Two columns: the header fills the first, and the toolbar sits right-aligned in the
        // second.
        Composite bar = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        bar.setLayout(layout);
        bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        header = TooltipOwner.create(bar, connection, database, collection, ObjectType.COLLECTION, Optional.empty());

        ToolBar toolBar = new ToolBar(bar, SWT.FLAT | SWT.RIGHT);
        toolBar.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        ToolItem runItem = new ToolItem(toolBar, SWT.PUSH);
        runItem.setText("Run");
        runItem.setToolTipText("Run the query");
        // Run behaves like Enter: a fresh run from firstPage.
        runItem.addListener(SWT.Selection, e -> onEnter());

        queryBuilderItem = new ToolItem(toolBar, SWT.CHECK);
        queryBuilderItem.setText("Visual Query Builder");
        // Selecting it calls refreshQueryBuilderLayout, which sets the check from
        // queryBuilderCollapsed and lays the tab out again.
        queryBuilderItem.addListener(SWT.Selection, e -> refreshQueryBuilderLayout());

        aiHelperItem = new ToolItem(toolBar, SWT.CHECK);
        aiHelperItem.setText("AI Helper");
        aiHelperItem.addListener(SWT.Selection, e -> refreshAiHelperLayout());
    }

    protected void createQueryPanel(Composite parent) {
        queryPanel = new Composite(parent, SWT.NONE);
        // Four columns of label and text pairs. The query spans 3 so it fills a row with its
        // label; projection and sort share the second row, skip and limit the third, and collation
        // and the disk-use check (span 2) the fourth.
        queryPanel.setLayout(new GridLayout(4, false));
        queryPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        queryTextBinder = addField(queryPanel, "Query", "{}", 3);
        projectionText = addField(queryPanel, "Projection", "{}", 1);
        sortText = addField(queryPanel, "Sort", "{}", 1);
        // The namespace comes through a method reference, so completion reads the connection and
        // names at completion time, after any setDatabase or setCollection.
        t3.eldanex.mongodb.contentassist.QueryFieldAssist.install(queryTextBinder, this::completionNamespace,
                t3.utils.completion.QueryClauseType.Find);
        t3.eldanex.mongodb.contentassist.QueryFieldAssist.install(projectionText, this::completionNamespace,
                t3.utils.completion.QueryClauseType.Projection);
        t3.eldanex.mongodb.contentassist.QueryFieldAssist.install(sortText, this::completionNamespace,
                t3.utils.completion.QueryClauseType.Sort);
        skipText = addField(queryPanel, "Skip", "0", 1);
        // A limit of 0 means no limit.
        limitText = addField(queryPanel, "Limit", "0", 1);
        // An empty default, so getCollation returns null until something is typed.
        collationText = addField(queryPanel, "Collation", "", 1);
        diskUseButton = new Button(queryPanel, SWT.CHECK);
        diskUseButton.setText("Allow disk use");
        diskUseButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
    }

    /** The collection the query fields complete field names for. */
    private t3.eldanex.mongodb.contentassist.QueryFieldAssist.Namespace completionNamespace() {
        // Each getter delegates to the tab at call time, so completion follows later changes to
        // the connection or namespace.
        return new t3.eldanex.mongodb.contentassist.QueryFieldAssist.Namespace() {
            public Connection getConnection() {
                return CollectionViewTab.this.getConnection();
            }

            public String getDatabaseName() {
                return CollectionViewTab.this.getDatabaseName();
            }

            public String getCollectionName() {
                return CollectionViewTab.this.getCollectionName();
            }
        };
    }

    private Text addField(Composite parent, String label, String value, int span) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
        text.setText(value);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
        // Every edit refreshes the tooltip through onQueryEdited; SWT fires Modify for a setText
        // from code too.
        text.addListener(SWT.Modify, e -> onQueryEdited());
        return text;
    }

    public void setQueryVisible(boolean visible) {
        if (queryPanel == null || queryPanel.isDisposed()) {
            return;
        }
        queryPanel.setVisible(visible);
        ((GridData) queryPanel.getLayoutData()).exclude = !visible;
        layout(true, true);
    }

    /** Enter in a query field runs the query; Escape calls onExit. */
    protected void attachListeners() {
        // Needs createQueryPanel to have run first: a null field in this array would throw.
        for (Text text : new Text[] {queryTextBinder, projectionText, sortText, skipText, limitText, collationText}) {
            // On a single-line Text, DefaultSelection is Enter.
            text.addListener(SWT.DefaultSelection, e -> onEnter());
            text.addListener(SWT.KeyDown, e -> {
                if (e.keyCode == SWT.ESC) {
                    onExit();
                }
            });
        }
    }

    /**
     * The documents view of the collection (paging bar, tree, table and JSON views, status bar with
     * the count): it runs the query of this tab's fields, is read-only where the tab is, and its
     * context menu is this tab's.
     */
    protected void createMainArea(Composite parent) {
        collectionView = new CollectionView(parent, new AppProxy() {}, connection, database, collection) {
            @Override
            public FindQuery buildQuery() throws JsonParseException2 {
                // The view pulls the find from the tab's fields, so what it runs follows the
                // fields at run time.
                return CollectionViewTab.this.buildFindQueryPaged(false);
            }

            /** Also read-only where the tab is (e.g. a view's tab). */
            @Override
            public boolean isReadOnly() {
                return super.isReadOnly() || CollectionViewTab.this.isReadOnly();
            }

            @Override
            protected void buildContextMenu(Menu menu, DocumentState state) {
                CollectionViewTab.this.populateContextMenu(menu, state);
            }

            @Override
            public void onResult(QueryResult result, boolean showCount) {
                // Checked before the result is handed on: a result of an older request is still
                // shown by the view, but never reaches onViewResult, so it cannot replace
                // currentResult.
                boolean current = result.belongsTo(getActiveRequest());
                super.onResult(result, showCount);
                if (current) {
                    CollectionViewTab.this.onViewResult(result);
                }
            }
        };
        // The view's own query fields are hidden; the tab's fields stand in for them.
        collectionView.setQueryVisible(false);
        collectionView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        collectionView.setVisualQueryBuilderToggle(this::refreshQueryBuilderLayout);
        // When the view reports it is done, runPending is queued with asyncExec, so a parked run
        // starts after the current event rather than inside the view's callback.
        collectionView.addPendingAction(() -> getDisplay().asyncExec(this::runPending));
    }

    /** Tree, table and JSON switches of the documents view. */
    protected void createViewToolbar(Composite parent) {
        ToolBar bar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
        bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        addViewItem(bar, "Tree View", DocumentViewMode.TREE_VIEW);
        addViewItem(bar, "Table View", DocumentViewMode.TABLE_VIEW);
        addViewItem(bar, "JSON View", DocumentViewMode.JSON_VIEW);
    }

    private void addViewItem(ToolBar bar, String text, DocumentViewMode mode) {
        // SWT also fires Selection on the radio item losing its check, so only the newly selected
        // item applies its mode.
        ToolItem item = new ToolItem(bar, SWT.RADIO);
        item.setText(text);
        item.addListener(SWT.Selection, e -> {
            if (item.getSelection()) {
                applyViewMode(mode);
            }
        });
    }

    /** Copying the query and exporting the documents, next to the table and JSON views. */
    protected void createFormatToolbar(Composite parent) {
        ToolBar bar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
        bar.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false));
        ToolItem copy = new ToolItem(bar, SWT.PUSH);
        copy.setText("Copy Query");
        copy.addListener(SWT.Selection, e -> copyQueryToClipboard());
        ToolItem export = new ToolItem(bar, SWT.PUSH);
        export.setText("Export");
        export.setImage(exportIcon);
        export.addSelectionListener(new ExportDocumentsListener(this));
    }

    protected void applyViewMode(DocumentViewMode mode) {
        // Does nothing before createMainArea or for a null mode; a mode not listed in the switch
        // leaves the view as it is.
        if (collectionView == null || mode == null) {
            return;
        }
        switch (mode) {
            case TREE_VIEW -> collectionView.showTreeView();
            case TABLE_VIEW -> collectionView.showTableView();
            case JSON_VIEW -> collectionView.showJsonView();
        }
    }

    /** The status bar (status, progress, count control) is the documents view's own. */
    protected void createStatusBar(Composite parent) {
    }

    // ------------------------------------------------------------------ query fields

    public String getQueryText() {
        return text(queryTextBinder, "{}");
    }

    public void setQueryText(String query) {
        // Null becomes {}, matching the fallback of getQueryText.
        queryTextBinder.setText(query == null ? "{}" : query);
    }

    public String getProjection() {
        return text(projectionText, "{}");
    }

    public void setProjection(String projection) {
        projectionText.setText(projection == null ? "{}" : projection);
    }

    public String getSort() {
        return text(sortText, "{}");
    }

    public void setSort(String sort) {
        sortText.setText(sort == null ? "{}" : sort);
    }

    public int getSkip() {
        return number(skipText);
    }

    /** 0 means no limit. */
    public int getLimit() {
        return number(limitText);
    }

    public void setAllowDiskUse(boolean allowDiskUse) {
        diskUseButton.setSelection(allowDiskUse);
    }

    /** Shows the collation in its field; null clears it. */
    public void setCollation(Collation collation) {
        // The field shows the driver's document form of the collation as JSON.
        collationText.setText(collation == null ? "" : collation.asDocument().toJson());
    }

    public boolean isAllowDiskUse() {
        // Returns false rather than failing when the panel was never built or is disposed.
        return diskUseButton != null && !diskUseButton.isDisposed() && diskUseButton.getSelection();
    }

    /**
     * The collation typed as JSON, e.g. { locale: "en", strength: 2 }; null when the field is
     * blank or unreadable.
     */
    public Collation getCollation() {
        String json = text(collationText, "");
        if (json.isBlank()) {
            return null;
        }
        try {
            Document spec = Document.parse(json);
            // Only locale, strength, caseLevel and numericOrdering are read; other keys are
            // ignored. For example, { locale: "fr", strength: 1 } gives a French collation at
            // primary strength.
            Collation.Builder builder = Collation.builder().locale(spec.getString("locale"));
            if (spec.get("strength") instanceof Number strength) {
                builder.collationStrength(CollationStrength.fromInt(strength.intValue()));
            }
            if (spec.get("caseLevel") instanceof Boolean caseLevel) {
                builder.caseLevel(caseLevel);
            }
            if (spec.get("numericOrdering") instanceof Boolean numeric) {
                builder.numericOrdering(numeric);
            }
            return builder.build();
        } catch (RuntimeException e) {
            Logger.debug(e, "Unreadable collation {}", json);
            return null;
        }
    }

    private static String text(Text text, String fallback) {
        if (text == null || text.isDisposed()) {
            return fallback;
        }
        // Trimmed, so text of only spaces counts as blank and gets the fallback.
        String value = text.getText().trim();
        return value.isEmpty() ? fallback : value;
    }

    private static int number(Text text) {
        try {
            // Negative values are clamped to 0 (so "-5" gives 0), and text that is not an int,
            // such as "abc" or a number beyond the int range, gives 0 through the catch.
            return Math.max(0, Integer.parseInt(text(text, "0")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The find of the query fields, with the typed skip and limit; the documents view reads it page
     * by page within them.
     */
    protected FindQuery buildFindQueryPaged(boolean paged) throws JsonParseException2 {
        // A filter, projection or sort that does not parse surfaces as JsonParseException2 to the
        // caller.
        FindQuery query = FindQuery.forNamespace(connection, database, collection)
                .withQuery(getQueryText(), getProjection(), false)
                .withSort(getSort());
        // Always the typed skip and limit; the view pages inside them.
        query.withSkip(getSkip()).withLimit(getLimit());
        query.setAllowDiskUse(isAllowDiskUse());
        query.setCollation(getCollation());
        return query;
    }

    /** The explanation of the query in the fields, or null while the fields do not parse. */
    protected QueryExplanation getExplanation() {
        try {
            // Builds the same find the view runs, so the explanation matches what Run would read.
            return new QueryExplanation(buildFindQueryPaged(false));
        } catch (JsonParseException2 e) {
            return null;
        }
    }

    /** Explains the query in the fields; the result goes to {@link #onQueryReady}. */
    public void runFindQuery() {
        QueryExplanation explanation = getExplanation();
        // A query that does not parse is dropped silently, and onQueryReady is not called.
        if (explanation != null) {
            onQueryReady(explanation);
        }
    }

    protected abstract void onQueryReady(QueryExplanation explanation);

    // ------------------------------------------------------------------ running

    public void refresh() {
        // SHOWN_PAGE re-reads the page the view shows, without recording a history entry.
        runQuery(SHOWN_PAGE, 0, false);
    }

    public void runQueryPage(int page, int pagesAhead) {
        runQuery(page, pagesAhead, false);
    }

    /**
     * Runs the page ({@link #SHOWN_PAGE}: the one shown) of the query in the fields in the documents
     * view, which reads it off the UI thread and reports a query that does not parse or fails. Asked
     * while the view is busy, it runs once the view is done.
     */
    public void runQuery(int page, int pagesAhead, boolean firstTab) {
        if (!isReady()) {
            return;
        }
        // A second call while the view is busy replaces the first, so only the latest asked run is
        // kept.
        if (collectionView.isBusy()) {
            pendingRun = () -> runQuery(page, pagesAhead, firstTab);
            return;
        }
        // The fields are pushed into the view before every kind of run, so refresh and paging use
        // the current text too.
        collectionView.setQuery(getQueryText(), getProjection(), getSort(), getSkip(), getLimit());
        // SHOWN_PAGE (-1) re-reads the page shown, and any other page of 0 or below is a fresh
        // run. A positive page jumps by page size: page 3 with a page size of 50 shows 50
        // documents from offset 150.
        if (page == SHOWN_PAGE) {
            collectionView.refresh();
        } else if (page <= 0) {
            // Recorded before the run starts, so a query that then fails still appears in the
            // history.
            HISTORY.add(new CollectionTypeId(QueryFormatter.format(collection, getQueryText(), getProjection(), getSort(),
                    getSkip(), getLimit(), isAllowDiskUse(), getCollation()), Instant.now()));
            collectionView.runQuery();
        } else {
            collectionView.showPage(page * collectionView.getPageSize(), collectionView.getPageSize());
        }
    }

    private void runPending() {
        // Cleared before the run, so a run that finds the view busy again can park itself anew
        // without being lost.
        Runnable next = pendingRun;
        pendingRun = null;
        // A run parked before the tab was disposed is dropped.
        if (next != null && !isDisposed()) {
            next.run();
        }
    }

    /** A page of the query arrived in the documents view: kept as the tab's result and shown to its hooks. */
    private void onViewResult(QueryResult result) {
        // Each field of the result's document tree becomes a Document; a result without documents
        // gives an empty list, so currentResult is never null after the first result.
        List<Document> documents = new ArrayList<>();
        if (result.getDocuments() != null) {
            for (Object field : result.getDocuments().getFields()) {
                documents.add(CommandBuilder.toDocument((DocumentField) field));
            }
        }
        currentResult = documents;
        // Pairs the documents with the query that produced them.
        cachedResult = new QueryHandle(result.getQuery(), documents);
        showResult(cachedResult, false);
    }

    /** A result shown in the documents view (which shows the documents itself). */
    public void showResult(QueryHandle handle, boolean preloadData) {
        if (isDisposed() || docsView == null) {
            return;
        }
        // Only brings the toolbar toggles back in step; the view displays the documents itself.
        refreshState();
    }

    /** Reads the first document the query finds, on its own. */
    protected void readSingleDocument() {
        // The limit of 1 holds only during the call, and finally puts the typed text back even if
        // the run throws. Page 0 makes it a fresh run, so the history gets an entry with limit 1;
        // a run parked while the view is busy reads the fields later and gets the restored limit.
        String limit = limitText.getText();
        limitText.setText("1");
        try {
            runQuery(0, 0, false);
        } finally {
            limitText.setText(limit);
        }
    }

    /** The collection or its documents changed on the server: runs the current page again. */
    public void onCollectionChanged() {
        refresh();
    }

    /** Hands the documents of this collection to the export. */
    @Override
    public void exportDocuments() {
        // Only the filter, projection and sort go to the export; skip, limit, collation and disk
        // use are not passed.
        AppWindow.getInstance().openExportTab(getTabDescriptor(),
                new DocumentLocation(connection, database, collection, null),
                new ExportRequest(getQueryText(), getProjection(), getSort(), false));
    }

    /** Fills the query fields from a saved query and runs it when asked. */
    public void loadQuery(SavedQuery query, boolean run) {
        FindQuery parsed;
        try {
            parsed = QueryParser.parse(query.getQueryText());
        } catch (JsonParseException2 e) {
            MessageDialogs.showThrowableDialog(getShell(), "Query Error", e);
            return;
        }
        // Null means the text parsed but is not a find; the fields stay as they were.
        if (parsed == null) {
            MessageDialogs.showErrorMessage(getShell(), "Query Error", "The saved query is not a find query.");
            return;
        }
        // The fields are set one by one, each firing onQueryEdited; collation and disk use keep
        // their current values.
        setQueryText(parsed.getFilterTextTrimmed());
        setProjection(parsed.getProjectionDoc() == null ? "{}" : parsed.getProjectionDoc().toJson());
        setSort(parsed.getSortDoc() == null ? "{}" : parsed.getSortDoc().toJson());
        skipText.setText(Integer.toString(parsed.getSkip()));
        limitText.setText(Integer.toString(parsed.getLimit()));
        if (run) {
            runQuery(firstPage, 0, true);
        }
    }

    /** The query fields as a find query, saved through the "Save query" dialog with the tab's collection as target. */
    @Override
    public boolean saveQueryWithFeature(HistoryAction action) {
        // Uses the same QueryFormatter text as the history and the clipboard, with the tab's
        // connection id and namespace as the target.
        return FolderView.saveBookmark(getShell(), new CollectionTypeId(QueryFormatter.format(collection, getQueryText(),
                getProjection(), getSort(), getSkip(), getLimit(), isAllowDiskUse(), getCollation()), Instant.now()), false,
                action, QueryTabType.COLLECTION_TAB, null, new QueryTarget(getConnectionId(), database, collection));
    }

    @Override
    public QueryHistoryDialog createQueryDialog(t3.utils.bookmarks.TabKind kind) {
        // Picking an entry only fills the fields (run is false); the query runs when the user
        // asks.
        return QueryTabEditor.createQueryDialog(getShell(), QueryTabType.COLLECTION_TAB, kind, HISTORY,
                query -> loadQuery(query, false));
    }

    protected void copyQueryToClipboard() {
        Clipboard2.copyText(QueryFormatter.format(collection, getQueryText(), getProjection(), getSort(), getSkip(),
                getLimit(), isAllowDiskUse(), getCollation()));
    }

    // ------------------------------------------------------------------ hooks and state

    /** A query field changed. */
    protected void onQueryEdited() {
        refreshTabState();
    }

    /** Enter in the query fields: runs the query from the first page. */
    protected void onEnter() {
        // firstPage is 0 by default, which makes this a fresh run recorded in HISTORY.
        runQuery(firstPage, 0, true);
    }

    /**
     * Escape in the query fields: the focus goes to the documents. ResultsPanel (a collection tab of the window)
     * opens a new IntelliShell tab with the fields' query as shell code instead.
     */
    protected void onExit() {
        // Does nothing while no documents view panel is assigned.
        if (docsView != null && !docsView.isDisposed()) {
            docsView.setFocus();
        }
    }

    /** The tab was selected in its folder. */
    public void onActivated() {
        // The tooltip is refreshed first, so it shows the current query before the filter field
        // takes the focus.
        refreshTabState();
        if (queryTextBinder != null && !queryTextBinder.isDisposed()) {
            queryTextBinder.setFocus();
        }
    }

    public void refreshQueryBuilderLayout() {
        refreshState();
        // The same refresh-and-relayout step serves both toggles.
        layout(true, true);
    }

    @Override
    public void refreshAiHelperLayout() {
        refreshState();
        layout(true, true);
    }

    public boolean isVisualQueryBuilderOpen() {
        return queryBuilderCollapsed;
    }

    @Override
    public boolean isAiHelperOpen() {
        return aiHelperSelected;
    }

    /** Keeps the toolbar toggles in step with what is shown. */
    public void refreshState() {
        // Each toggle is checked for null and disposal separately, so this is safe to call before
        // createTopBar or after the toolbar is gone.
        if (queryBuilderItem != null && !queryBuilderItem.isDisposed()) {
            queryBuilderItem.setSelection(queryBuilderCollapsed);
        }
        if (aiHelperItem != null && !aiHelperItem.isDisposed()) {
            aiHelperItem.setSelection(aiHelperSelected);
        }
    }

    /** The tab's tooltip names the namespace and the query. */
    protected void refreshTabState() {
        if (closableTab == null || closableTab.isDisposed()) {
            return;
        }
        // For example, database "shop", collection "orders" and a blank filter give "shop.orders",
        // then "{}" on a second line.
        closableTab.setToolTipText(database + "." + collection + "\n" + getQueryText());
    }

    @Override
    public void showSelectedTab() {
        // Moves the focus to the documents only when the results page is the selected one.
        if (getSelectedTab() == CollectionTabType.RESULTS_TAB && docsView != null && !docsView.isDisposed()) {
            docsView.setFocus();
        }
    }

    /** The documents view's context menu is about to show: filled for the selection of the view on top. */
    @Override
    public void fillContextMenu(Menu menu) {
        if (collectionView != null && !collectionView.isDisposed()) {
            collectionView.fillContextMenu(menu);
        }
    }

    /**
     * The documents context menu of the documents view (Field and Document submenus, copy, paste,
     * expand, follow reference, step into/out, refresh, dialogs) for the selection's state.
     */
    protected void populateContextMenu(Menu menu, DocumentState state) {
        // Fills the menu for the given selection state, acting on this tab's documents view.
        new ContextMenuBuilder(collectionView).buildMenu(menu, state);
    }

    protected void saveQueryBuilderState(TabDescriptorBase descriptor) {
        descriptor.put("queryBuilder.collapsed", queryBuilderCollapsed);
    }

    protected void savePageSize(TabDescriptorBase descriptor) {
        // Needs createMainArea to have run, since collectionView is used without a null check.
        descriptor.put("pageSize", collectionView.getPageSize());
    }

    protected void loadPageSize(TabDescriptorBase descriptor) {
        // Only a positive Integer is taken; a missing, zero or non-integer value keeps the view's
        // current page size.
        if (descriptor.get("pageSize") instanceof Integer size && size > 0) {
            collectionView.setPageSize(size);
        }
    }

    public abstract Color getColor();

    public abstract void resetTabFocus();

    /**
     * Return true only when the page actually changed, so that configureHost cancels SWT's default
     * traversal.
     */
    public abstract boolean traverseToPrevious();

    public abstract boolean traverseToNext();
}
