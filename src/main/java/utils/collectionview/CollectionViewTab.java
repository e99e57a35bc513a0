package utils.collectionview;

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
import org.eclipse.swt.widgets.MenuItem;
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
import app.utils.connman.Connection;
import app.utils.docsview.DocsViewPanel;
import app.utils.docsview.DocumentState;
import app.utils.docsview.EditorContext;
import app.utils.gui.CollectionTabType;
import app.utils.gui.TabKind;
import t3.eldanex.gui.queries.SavedQuery;
import t3.eldanex.mongodb.app.AppConnections;
import t3.utils.collection.QueryParser;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.nodes.DocumentLocation;
import t3.utils.parsing.JsonParseException2;
import t3.utils.query.model.FindQuery;
import t3.utils.query.model.QueryExplanation;
import t3.utils.settings.view.DocumentViewMode;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.tabs.TabDescriptorBase;

/**
 * The query side of a collection tab: the header, the query fields (filter, projection, sort,
 * skip, limit, collation, disk use), paging, and running the find on the tab's connection. The
 * documents are shown by the documents view panel; subclasses add the results pages (explain,
 * query code), the visual query builder and the AI helper.
 */
public abstract class CollectionViewTab extends CollectionTab implements app.utils.docsview.DocsMenuListener {

    private static final int DEFAULT_PAGE_SIZE = 50;

    protected final AppConnections mongoApp;
    private final ClosableTab closableTab;
    private Connection connection;

    protected String database;
    protected String collection;

    protected Text queryTextBinder;
    protected Text skipText;
    protected Text limitText;
    private Text projectionText;
    private Text sortText;
    private Text collationText;
    private Button diskUseButton;
    private Composite queryPanel;

    /** The page a fresh run starts at. */
    protected int firstPage = 0;
    private int currentPage;
    private int pageSize = DEFAULT_PAGE_SIZE;

    /** True while the visual query builder is shown. */
    protected boolean queryBuilderCollapsed;
    protected boolean aiHelperSelected;
    protected TabKind tabKind = TabKind.TOP_LEVEL_TAB;

    protected DocsViewPanel docsView;
    /** Formats values for the documents view. */
    protected final app.utils.ConnectionInfo context = new app.utils.ConnectionInfo();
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

    private Label pageLabel;
    private Label statusLabel;
    private volatile boolean running;
    /** The run asked for while another was running (e.g. a query set right after opening): done after it. */
    private Runnable pendingRun;

    protected CollectionViewTab(Composite parent, int style, AppConnections mongoApp, Connection connection, ClosableTab wrapper) {
        super(parent, style);
        this.mongoApp = mongoApp;
        this.connection = connection;
        this.closableTab = wrapper;
        this.exportIcon = IconRegistry.get(IconKey.TaskExport);
    }

    // ------------------------------------------------------------------ connection and namespace

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
        if (header != null && !header.isDisposed()) {
            header.setConnection(connection);
        }
    }

    public String getDatabaseName() {
        return database;
    }

    public String getCollectionName() {
        return collection;
    }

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
        return (TabContainer) closableTab.getParent();
    }

    public boolean isReady() {
        return !isDisposed() && connection != null && docsView != null;
    }

    // ------------------------------------------------------------------ building the tab

    /** Lets page up/down with Ctrl move between the results pages while they have the focus. */
    protected void configureHost(Composite host, Optional<Object> options) {
        host.addListener(SWT.Traverse, e -> {
            if (e.detail == SWT.TRAVERSE_PAGE_NEXT && traverseToNext()) {
                e.doit = false;
            } else if (e.detail == SWT.TRAVERSE_PAGE_PREVIOUS && traverseToPrevious()) {
                e.doit = false;
            }
        });
        options.ifPresent(data -> host.setData("collectionTab.options", data));
    }

    /** The namespace header and the toolbar with the query builder and AI helper toggles. */
    protected void createTopBar(Composite parent) {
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
        runItem.addListener(SWT.Selection, e -> onEnter());

        queryBuilderItem = new ToolItem(toolBar, SWT.CHECK);
        queryBuilderItem.setText("Visual Query Builder");
        queryBuilderItem.addListener(SWT.Selection, e -> refreshQueryBuilderLayout());

        aiHelperItem = new ToolItem(toolBar, SWT.CHECK);
        aiHelperItem.setText("AI Helper");
        aiHelperItem.addListener(SWT.Selection, e -> refreshAiHelperLayout());
    }

    protected void createQueryPanel(Composite parent) {
        queryPanel = new Composite(parent, SWT.NONE);
        queryPanel.setLayout(new GridLayout(4, false));
        queryPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        queryTextBinder = addField(queryPanel, "Query", "{}", 3);
        projectionText = addField(queryPanel, "Projection", "{}", 1);
        sortText = addField(queryPanel, "Sort", "{}", 1);
        t3.eldanex.mongodb.contentassist.QueryFieldAssist.install(queryTextBinder, this::completionNamespace,
                t3.utils.completion.QueryClauseType.Find);
        t3.eldanex.mongodb.contentassist.QueryFieldAssist.install(projectionText, this::completionNamespace,
                t3.utils.completion.QueryClauseType.Projection);
        t3.eldanex.mongodb.contentassist.QueryFieldAssist.install(sortText, this::completionNamespace,
                t3.utils.completion.QueryClauseType.Sort);
        skipText = addField(queryPanel, "Skip", "0", 1);
        limitText = addField(queryPanel, "Limit", "0", 1);
        collationText = addField(queryPanel, "Collation", "", 1);
        diskUseButton = new Button(queryPanel, SWT.CHECK);
        diskUseButton.setText("Allow disk use");
        diskUseButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
    }

    /** The collection the query fields complete field names for. */
    private t3.eldanex.mongodb.contentassist.QueryFieldAssist.Namespace completionNamespace() {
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

    /** Enter in a query field runs the query; Escape leaves the fields. */
    protected void attachListeners() {
        for (Text text : new Text[] {queryTextBinder, projectionText, sortText, skipText, limitText, collationText}) {
            text.addListener(SWT.DefaultSelection, e -> onEnter());
            text.addListener(SWT.KeyDown, e -> {
                if (e.keyCode == SWT.ESC) {
                    onExit();
                }
            });
        }
    }

    /** The paging bar above the documents. */
    protected void createMainArea(Composite parent) {
        Composite paging = new Composite(parent, SWT.NONE);
        paging.setLayout(new GridLayout(3, false));
        paging.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        Button previous = new Button(paging, SWT.PUSH);
        previous.setText("<");
        previous.setToolTipText("Previous page");
        previous.addListener(SWT.Selection, e -> {
            if (currentPage > 0) {
                runQueryPage(currentPage - 1, 0);
            }
        });
        Button next = new Button(paging, SWT.PUSH);
        next.setText(">");
        next.setToolTipText("Next page");
        next.addListener(SWT.Selection, e -> {
            if (currentResult != null && currentResult.size() >= pageSize) {
                runQueryPage(currentPage + 1, 0);
            }
        });
        pageLabel = new Label(paging, SWT.NONE);
        pageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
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
        export.addListener(SWT.Selection, e -> exportDocuments());
    }

    protected void applyViewMode(DocumentViewMode mode) {
        if (docsView == null || mode == null) {
            return;
        }
        switch (mode) {
            case TREE_VIEW -> docsView.showTreeView();
            case TABLE_VIEW -> docsView.showTableView();
            case JSON_VIEW -> docsView.showJsonView();
        }
    }

    protected void createStatusBar(Composite parent) {
        statusLabel = new Label(parent, SWT.NONE);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
    }

    // ------------------------------------------------------------------ query fields

    public String getQueryText() {
        return text(queryTextBinder, "{}");
    }

    public void setQueryText(String query) {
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
        collationText.setText(collation == null ? "" : collation.asDocument().toJson());
    }

    public boolean isAllowDiskUse() {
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
        String value = text.getText().trim();
        return value.isEmpty() ? fallback : value;
    }

    private static int number(Text text) {
        try {
            return Math.max(0, Integer.parseInt(text(text, "0")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The find of the query fields. Paged, it reads the current page only: the typed skip plus
     * the pages before, at most a page size of documents, never past the typed limit.
     */
    protected FindQuery buildFindQueryPaged(boolean paged) throws JsonParseException2 {
        FindQuery query = FindQuery.forNamespace(connection, database, collection)
                .withQuery(getQueryText(), getProjection(), false)
                .withSort(getSort());
        int skip = getSkip();
        int limit = getLimit();
        if (paged) {
            int offset = currentPage * pageSize;
            int pageLimit = pageSize;
            if (limit > 0) {
                pageLimit = Math.max(0, Math.min(pageSize, limit - offset));
            }
            query.withSkip(skip + offset).withLimit(pageLimit);
        } else {
            query.withSkip(skip).withLimit(limit);
        }
        query.setAllowDiskUse(isAllowDiskUse());
        query.setCollation(getCollation());
        return query;
    }

    /** The explanation of the query in the fields, or null while the fields do not parse. */
    protected QueryExplanation getExplanation() {
        try {
            return new QueryExplanation(buildFindQueryPaged(false));
        } catch (JsonParseException2 e) {
            return null;
        }
    }

    /** Explains the query in the fields; the result goes to {@link #onQueryReady}. */
    public void runFindQuery() {
        QueryExplanation explanation = getExplanation();
        if (explanation != null) {
            onQueryReady(explanation);
        }
    }

    protected abstract void onQueryReady(QueryExplanation explanation);

    // ------------------------------------------------------------------ running

    public void refresh() {
        runQuery(currentPage, 0, false);
    }

    public void runQueryPage(int page, int pagesAhead) {
        runQuery(page, pagesAhead, false);
    }

    /**
     * Runs the page of the query off the UI thread and shows it; a query that does not parse or
     * fails on the server is reported in a dialog.
     */
    public void runQuery(int page, int pagesAhead, boolean firstTab) {
        if (running && isReady()) {
            pendingRun = () -> runQuery(page, pagesAhead, firstTab);
            return;
        }
        if (running || !isReady()) {
            return;
        }
        currentPage = Math.max(0, page);
        final FindQuery query;
        try {
            query = buildFindQueryPaged(true);
        } catch (JsonParseException2 e) {
            MessageDialogs.showThrowableDialog(getShell(), "Query Error", e);
            return;
        }
        // A page past the typed limit reads nothing.
        boolean pastLimit = getLimit() > 0 && query.getLimit() == 0;
        running = true;
        setStatus("Running query...");
        long started = System.nanoTime();
        Thread worker = new Thread(() -> {
            try {
                // with viewer masking on (ScanServices), personal data is hidden before the documents are shown
                List<Document> documents = pastLimit
                        ? new ArrayList<>()
                        : app.pii.PiiMasker.maskAll(query.applyTo(connection.getDatabase(database).getCollection(collection)).into(new ArrayList<>()));
                long millis = (System.nanoTime() - started) / 1_000_000;
                SwtUtils.runAsync(this, () -> {
                    running = false;
                    currentResult = documents;
                    QueryHandle handle = new QueryHandle(query, documents);
                    cachedResult = handle;
                    showResult(handle, pagesAhead > 0);
                    int from = getSkip() + currentPage * pageSize;
                    setPage(documents.isEmpty() ? "No documents" : "Documents " + (from + 1) + " to " + (from + documents.size()));
                    setStatus(documents.size() + " document(s) in " + millis + " ms");
                    runPending();
                });
            } catch (RuntimeException e) {
                Logger.warn(e, "Query on {}.{} failed", database, collection);
                SwtUtils.runAsync(this, () -> {
                    running = false;
                    setStatus("Query failed");
                    pendingRun = null;
                    MessageDialogs.showThrowableDialog(getShell(), "Query failed", e);
                });
            }
        }, "collection-query");
        worker.setDaemon(true);
        worker.start();
    }

    private void runPending() {
        Runnable next = pendingRun;
        pendingRun = null;
        if (next != null) {
            next.run();
        }
    }

    /** Shows a result in the documents view. */
    public void showResult(QueryHandle handle, boolean preloadData) {
        if (isDisposed() || docsView == null) {
            return;
        }
        docsView.setDocuments(handle.getResult());
        refreshState();
    }

    /** Reads the first document the query finds, on its own. */
    protected void readSingleDocument() {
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
        if (parsed == null) {
            MessageDialogs.showErrorMessage(getShell(), "Query Error", "The saved query is not a find query.");
            return;
        }
        setQueryText(parsed.getFilterTextTrimmed());
        setProjection(parsed.getProjectionDoc() == null ? "{}" : parsed.getProjectionDoc().toJson());
        setSort(parsed.getSortDoc() == null ? "{}" : parsed.getSortDoc().toJson());
        skipText.setText(Integer.toString(parsed.getSkip()));
        limitText.setText(Integer.toString(parsed.getLimit()));
        if (run) {
            runQuery(firstPage, 0, true);
        }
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
        runQuery(firstPage, 0, true);
    }

    /** Escape in the query fields: the focus goes to the documents. */
    protected void onExit() {
        if (docsView != null && !docsView.isDisposed()) {
            docsView.setFocus();
        }
    }

    /** The tab was selected in its folder. */
    public void onActivated() {
        refreshTabState();
        if (queryTextBinder != null && !queryTextBinder.isDisposed()) {
            queryTextBinder.setFocus();
        }
    }

    public void refreshQueryBuilderLayout() {
        refreshState();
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
    protected void refreshState() {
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
        closableTab.setToolTipText(database + "." + collection + "\n" + getQueryText());
    }

    @Override
    public void showSelectedTab() {
        if (getSelectedTab() == CollectionTabType.RESULTS_TAB && docsView != null && !docsView.isDisposed()) {
            docsView.setFocus();
        }
    }

    /** The documents view's context menu is about to show: filled for the selection of the view on top. */
    @Override
    public void fillContextMenu(Menu menu) {
        if (docsView != null && !docsView.isDisposed()) {
            populateContextMenu(menu, docsView.getDocumentState());
        }
    }

    /**
     * The document context menu: refresh and copy query, then the document actions of the owner (a
     * {@link app.utils.docsview.ResultsUpdateListener}) that the selection allows.
     */
    protected void populateContextMenu(Menu menu, DocumentState state) {
        MenuItem refresh = new MenuItem(menu, SWT.PUSH);
        refresh.setText("Refresh");
        refresh.addListener(SWT.Selection, e -> refresh());
        MenuItem copy = new MenuItem(menu, SWT.PUSH);
        copy.setText("Copy Query");
        copy.addListener(SWT.Selection, e -> copyQueryToClipboard());
        if (!(this instanceof app.utils.docsview.ResultsUpdateListener actions)) {
            return;
        }
        new MenuItem(menu, SWT.SEPARATOR);
        addAction(menu, "Edit Document (JSON)...", state.canEditDocument(), () -> actions.editDocument(null));
        addAction(menu, "Insert Document...", state.canInsertDocument(), actions::insertDocument);
        addAction(menu, "Copy Document(s)", state.canCopyDocument() || state.canCopySelectedDocuments(), actions::copyDocuments);
        addAction(menu, "Paste Document(s)...", state.canPasteDocuments(), actions::pasteDocuments);
        addAction(menu, "Delete Selected Documents...", actions.isModifiable() && !docsView.getSelectedDocuments().isEmpty(),
                actions::removeDocuments);
        addAction(menu, "Update Dialog...", state.canShowDialogs(), () -> actions.openUpdateDialog(false));
        addAction(menu, "Delete Dialog...", state.canShowDialogs(), () -> actions.openRemoveDialog(false));
        addAction(menu, "Follow Reference", state.canFollowReference(), actions::followReference);
    }

    private static void addAction(Menu menu, String text, boolean enabled, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.setEnabled(enabled);
        item.addListener(SWT.Selection, e -> action.run());
    }

    protected void saveQueryBuilderState(TabDescriptorBase descriptor) {
        descriptor.put("queryBuilder.collapsed", queryBuilderCollapsed);
    }

    protected void savePageSize(TabDescriptorBase descriptor) {
        descriptor.put("pageSize", pageSize);
    }

    protected void loadPageSize(TabDescriptorBase descriptor) {
        if (descriptor.get("pageSize") instanceof Integer size && size > 0) {
            pageSize = size;
        }
    }

    private void setStatus(String text) {
        if (statusLabel != null && !statusLabel.isDisposed()) {
            statusLabel.setText(text);
        }
    }

    private void setPage(String text) {
        if (pageLabel != null && !pageLabel.isDisposed()) {
            pageLabel.setText(text);
            pageLabel.getParent().layout();
        }
    }

    public abstract Color getColor();

    public abstract void resetTabFocus();

    public abstract boolean traverseToPrevious();

    public abstract boolean traverseToNext();
}
