/*
 * Lays out a documents panel between a tool row and a status row, and pages through documents that
 * a background reader delivers. RequestFactory opens the query's cursor on a daemon thread, keeps
 * the documents of the wanted range, and hands them back on the UI thread to applyResult, which
 * adds them to the PageCache and calls showCachedPage to render one page. The running flag, set by
 * setBusy and cleared by finishLoading, gates the paging and Cancel buttons through
 * updateNavigation. Subclasses create docsView, call initLayout and the bind methods, and
 * implement loadPage and retrieve; every editing action only shows a read-only notice.
 */
package app.utils.docsview;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCursor;

import app.utils.ConnectionInfo;
import app.utils.Feature;
import app.utils.QueryHandle;
import app.utils.RoleCallback;
import app.utils.connman.Connection;
import app.utils.document.DocumentContainer;
import app.utils.document.DocumentField;
import app.utils.document.ObjectField;
import t3.compare.ui.export.ExportOptions;
import t3.utils.command.CommandBuilder;
import t3.utils.editor.TableEditorPage;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.jobs.JobRunner;
import t3.utils.query.template.QueryTemplate;
import t3.utils.settings.AppSettings;
import t3.utils.settings.view.DocumentViewMode;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.timer.ProgressTimer;

/**
 * Base of documents views that page through a result read forward (e.g. the open cursor of an
 * aggregation): a tool row on top, the tree/table/JSON views, and a status row with the elapsed
 * time, the shown range, paging buttons and a Cancel while documents are read. Read pages are kept
 * in a page cache so they can be shown again. The documents are read-only.
 */
public abstract class DocumentViewBase extends Composite implements ResultsUpdateListener, DocsMenuListener, ExportableResults {

    /**
     * Relaxed JSON with indentation, used by copyDocuments to turn each selected document into
     * text.
     */
    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true).build();

    /**
     * Read once from the settings at construction; it is both the step of the paging buttons and
     * the size of each page request.
     */
    protected int pageSize = AppSettings.getInstance().getDefaultPageSize();
    /**
     * Null when the view is built without an editor.
     */
    protected JobRunner jobRunner;
    /** The row above the documents, filled by subclasses (toolbar, labels). */
    protected final Composite contentArea;
    /**
     * Set by the subclass; applyViewMode, initLayout's callers, bindExpandEvents, setEditable and
     * the menu code all dereference it, so it must exist before any of them runs.
     */
    protected DocsViewPanel docsView;
    protected final ConnectionInfo context = new ConnectionInfo();
    protected FocusListener focusListener;
    /**
     * Cached documents keyed by their absolute position in the result, so a page can be shown
     * again without reading.
     */
    protected final PageCache pages = new PageCache();
    protected final RequestFactory requestFactory = new RequestFactory();
    protected boolean refreshPending;
    protected boolean readPending;
    /** True while documents are read. */
    protected volatile boolean running;
    protected Label progressLabel;
    /**
     * Text placed before the count in the progress label, e.g. "Documents read: 0" from
     * showStatus.
     */
    protected String progressPrefix = "Documents read:";
    /** The sort the shown documents are in, handed on with each result. */
    protected Object queryOptions;
    protected StatusBar progressMonitor;
    protected ProgressTimer monitorHandle;
    protected String database;
    protected String collection;
    /** The result applied last; null before the first page. */
    protected QueryHandle document;

    private final Feature readFeature;
    private Connection connection;
    /**
     * When false, applyResult empties the cache before each result, so only the latest read is
     * kept.
     */
    private boolean caching;
    private boolean embedded;
    private boolean editable;
    private ClosableTab tabItem;
    /**
     * The read in progress, if any; cancelled on Cancel, on disposal and by resetCursor.
     */
    private QueryRequest request;
    private Duration executionTime;
    /**
     * Zero-based position of the first shown document; the paging buttons step from it.
     */
    private int currentStart;
    private Label messageLabel;
    private Label rangeLabel;
    private ToolItem prevItem;
    private ToolItem nextItem;
    private ToolItem cancelItem;
    /**
     * All three callback holders may stay null; every use checks for null first.
     */
    private DocumentViewCallbacks viewCallbacks;
    private DocumentViewCallbacks selectionCallbacks;
    private DocumentViewCallbacks stateCallbacks;

    /**
     * The tool row is the first child and later rows carry GridData, so this composite must use a
     * GridLayout for them to place correctly.
     */
    protected DocumentViewBase(Composite parent, int style, TableEditorPage editor, Feature readFeature) {
        super(parent, style);
        this.readFeature = readFeature;
        this.jobRunner = editor == null ? null : editor.getJobRunner();
        contentArea = new Composite(this, SWT.NONE);
        contentArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    public Feature getReadFeature() {
        return readFeature;
    }

    // ------------------------------------------------------------------ set up

    /** With caching, pages read before are kept and shown again without reading. */
    protected void enableCaching(boolean enabled) {
        this.caching = enabled;
        // Switching caching off drops what was cached at once, not only at the next result.
        if (!enabled) {
            pages.clear();
        }
    }

    /** Tells the callbacks about focus and disposal of the view. */
    protected void bindViewEvents(DocumentViewCallbacks callbacks) {
        this.viewCallbacks = callbacks;
        // Only stored here; it reports focus once added to a control.
        this.focusListener = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                callbacks.onFocus();
            }
        };
        // Stops the timer and cancels the request first so the reader drops its result, then
        // closes the source, and only then tells the callbacks.
        addDisposeListener(e -> {
            ProgressTimer.stop(monitorHandle);
            if (request != null) {
                request.cancel();
            }
            closeCursor();
            callbacks.onDispose();
        });
    }

    /** Tells the callbacks when the selection of the documents changes. */
    protected void bindSelectionEvents(DocumentViewCallbacks callbacks) {
        this.selectionCallbacks = callbacks;
    }

    /** Tells the callbacks when tree nodes are expanded or collapsed. */
    protected void bindExpandEvents(DocumentViewCallbacks callbacks) {
        // Needs docsView to exist, since the listener goes on its tree viewer directly.
        docsView.getTreeView().getViewer().addTreeListener(new ITreeViewerListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                callbacks.onExpand();
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                callbacks.onCollapse();
            }
        });
    }

    /** Tells the callbacks about paging, clearing and refreshing. */
    protected void bindStateEvents(DocumentViewCallbacks callbacks) {
        this.stateCallbacks = callbacks;
    }

    /** Puts the view of the given type on top. */
    protected void applyViewMode(DocsViewType type) {
        // A null type falls back to the tree view; switching also refreshes the actions through
        // the selection callbacks.
        switch (type == null ? DocsViewType.TREE : type) {
            case TABLE -> docsView.showTableView();
            case JSON -> docsView.showJsonView();
            default -> docsView.showTreeView();
        }
        updateActions();
    }

    /** The settings' view mode as a view type. */
    protected static DocumentViewMode toViewMode(DocsViewType type) {
        // Same null-to-tree mapping as applyViewMode, so a stored mode and the shown view agree.
        return switch (type == null ? DocsViewType.TREE : type) {
            case TABLE -> DocumentViewMode.TABLE_VIEW;
            case JSON -> DocumentViewMode.JSON_VIEW;
            default -> DocumentViewMode.TREE_VIEW;
        };
    }

    /** Builds the status row under the documents; call after the documents panel exists. */
    protected void initLayout() {
        // The five columns fill in creation order: elapsed time, message (which takes the spare
        // width), progress count, range text, then the paging toolbar.
        Composite status = new Composite(this, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout layout = new GridLayout(5, false);
        layout.marginHeight = 2;
        layout.marginWidth = 0;
        status.setLayout(layout);

        progressMonitor = new StatusBar(status);
        progressMonitor.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        messageLabel = new Label(status, SWT.NONE);
        messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        progressLabel = new Label(status, SWT.NONE);
        progressLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        rangeLabel = new Label(status, SWT.NONE);
        rangeLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

        ToolBar navigation = new ToolBar(status, SWT.FLAT);
        cancelItem = new ToolItem(navigation, SWT.PUSH);
        cancelItem.setImage(IconRegistry.get(IconKey.Cancel));
        cancelItem.setToolTipText("Stop reading documents");
        // Cancel starts disabled; updateNavigation and showStatus enable it while a read runs.
        cancelItem.setEnabled(false);
        cancelItem.addListener(SWT.Selection, e -> onCancel());
        prevItem = new ToolItem(navigation, SWT.PUSH);
        prevItem.setText("<");
        prevItem.setToolTipText("Previous page");
        // Steps back one page without going below zero, e.g. currentStart 10 with pageSize 50
        // gives loadPage(0, 50).
        prevItem.addListener(SWT.Selection, e -> loadPage(Math.max(0, currentStart - pageSize), pageSize));
        nextItem = new ToolItem(navigation, SWT.PUSH);
        nextItem.setText(">");
        nextItem.setToolTipText("Next page");
        // Steps forward one page, e.g. currentStart 50 with pageSize 50 gives loadPage(100, 50).
        nextItem.addListener(SWT.Selection, e -> loadPage(currentStart + pageSize, pageSize));
        // Sets the first enabled states; with nothing cached and not running, both paging buttons
        // start disabled.
        updateNavigation();
    }

    /** A tool item that filters the shown documents by a text. */
    protected ToolItem createSearchItem(ToolBar bar) {
        ToolItem item = new ToolItem(bar, SWT.PUSH);
        item.setImage(IconRegistry.get(IconKey.Search));
        item.setToolTipText("Filter the shown documents");
        item.addListener(SWT.Selection, e -> {
            InputDialog dialog = new InputDialog(getShell(), "Filter", "Show the documents containing:", "", null);
            // Cancelling the dialog leaves the current filter unchanged; OK applies the text as
            // typed, even when empty.
            if (dialog.open() == Window.OK) {
                docsView.setFilter(dialog.getValue());
                if (viewCallbacks != null) {
                    viewCallbacks.onFilter();
                }
            }
        });
        return item;
    }

    // ------------------------------------------------------------------ paging

    /** Shows the page, from the cache or by reading further. */
    public abstract void loadPage(int start, int size);

    /** Reads the page again from the query (a new run). */
    public abstract void retrieve(int start, int size);

    /** Whether the status row shows status texts. */
    protected boolean showsStatus() {
        return false;
    }

    /** Closes the source of the documents; called once the view is gone. */
    protected void closeCursor() {
    }

    /** True while no read is running, so another may start. */
    protected boolean canLoadMore() {
        return !running;
    }

    /** True when documents follow those read so far. */
    protected boolean hasMoreDocuments() {
        return false;
    }

    /** Stops reading; what was read stays shown. */
    protected void onCancel() {
        if (request != null) {
            request.cancel();
        }
        finishLoading();
    }

    /** True when the user may move to another page now. */
    protected boolean isNavigable() {
        return !running && !isDisposed();
    }

    /** Shows a page that is in the cache. */
    protected void showCachedPage(int start, int size) {
        // Builds a fresh container for each page and labels each document by its 1-based position,
        // so a page from start 50 begins with "(51)".
        List<?> page = pages.getPages(start, size);
        DocumentContainer container = DocumentContainer.createStored(connection, database, collection);
        int index = start;
        for (Object item : page) {
            DocumentField field = (DocumentField) item;
            index++;
            field.setName("(" + index + ")");
            container.addField(field);
        }
        currentStart = start;
        docsView.setDocuments(container);
        docsView.expandResults();
        if (!SwtUtils.isNullOrDisposed(rangeLabel)) {
            // A page of 20 documents from start 50 reads "Documents 51 to 70".
            rangeLabel.setText(page.isEmpty() ? "No documents" : "Documents " + (start + 1) + " to " + (start + page.size()));
            rangeLabel.getParent().layout(true);
        }
        if (stateCallbacks != null) {
            // Another page exists when the source has more or the cache holds a document at start
            // + size; with start 0, size 50 and last cached index 50, the flag is true.
            stateCallbacks.onNavigation(new NavigationInfo(start, size, hasMoreDocuments() || pages.getLastIndex() >= start + size));
        }
        updateNavigation();
    }

    private void updateNavigation() {
        if (SwtUtils.isNullOrDisposed(prevItem)) {
            return;
        }
        // Back is enabled only when the document just before the page is cached, e.g. currentStart
        // 50 with first cached index 0 checks 49 >= 0; a cache that begins at 50 keeps it
        // disabled.
        prevItem.setEnabled(!running && currentStart > 0 && currentStart - 1 >= pages.getFirstIndex());
        // Uses pageSize rather than the size last shown, so a differently sized page still steps
        // by pageSize.
        nextItem.setEnabled(!running && (pages.getLastIndex() >= currentStart + pageSize || hasMoreDocuments()));
        cancelItem.setEnabled(running);
    }

    /** Shows the documents of a result; with caching they join the page cache first. */
    public void applyResult(QueryHandle handle, boolean refresh) {
        // A null handle or a disposed view leaves cache and display untouched.
        if (isDisposed() || handle == null) {
            return;
        }
        this.document = handle;
        List<?> read = handle.getResult().getFields();
        int start = handle.getSkip();
        if (!caching) {
            pages.clear();
        }
        // An empty read is stored only into an empty cache, which fixes where the cache begins;
        // otherwise documents are appended right after the last cached index, whatever the
        // handle's skip.
        if (!read.isEmpty() || pages.isEmpty()) {
            // The list is copied into a new ArrayList, so later changes to the result's list do
            // not reach the cache.
            pages.addPages(new ArrayList<>(read), pages.isEmpty() ? start : pages.getLastIndex() + 1);
        }
        if (refresh) {
            // Shows a page starting no earlier than the first cached document.
            showCachedPage(Math.max(start, pages.getFirstIndex()), pageSize);
        }
    }

    /** The request that reads documents now; null when none runs. */
    protected void setRequest(QueryRequest request) {
        this.request = request;
    }

    /** Builds the request that runs the query again from its start. */
    public QueryRequest createRequest(boolean download, RoleCallback callback) {
        // Callers get null unless a subclass overrides this.
        return null;
    }

    /** Forgets the shown documents and state before a new run. */
    protected void resetState() {
        // Only clears data; reset also empties the display and refreshes the buttons.
        pages.clear();
        currentStart = 0;
        document = null;
        refreshPending = false;
        readPending = false;
    }

    protected void clearDocuments() {
        docsView.setDocuments(DocumentContainer.empty());
        if (stateCallbacks != null) {
            stateCallbacks.onClear();
        }
    }

    /** A run was requested: show it as started. */
    protected void finishRetrieve() {
        // setBusy(false) means not ready, so this switches running on and disables paging until
        // finishLoading.
        setBusy(false);
        if (stateCallbacks != null) {
            stateCallbacks.onRefresh();
        }
    }

    /** Empties the view. */
    public void reset() {
        resetState();
        clearDocuments();
        updateNavigation();
    }

    public boolean isScrollable() {
        return false;
    }

    // ------------------------------------------------------------------ busy and status

    /** ready false disables paging and search while documents are read; true enables them again. */
    protected void setBusy(boolean ready) {
        // started is true only on the change from idle to busy, so setLoadingStarted fires once
        // per read even if busy is set twice.
        boolean started = !ready && !running;
        // running changes even on a disposed view, so later checks stay consistent.
        running = !ready;
        if (!isDisposed()) {
            docsView.setControlsEnabled(ready);
            updateNavigation();
        }
        if (started && viewCallbacks != null) {
            viewCallbacks.setLoadingStarted(true);
        }
    }

    /** Shows a status text; showProgress shows the count of documents read, showCancel the Cancel. */
    protected void showStatus(String text, boolean showProgress, boolean showCancel) {
        if (SwtUtils.isNullOrDisposed(messageLabel)) {
            return;
        }
        // The base never shows message text because showsStatus answers false; a subclass
        // returning true shows it.
        messageLabel.setText(showsStatus() && text != null ? text : "");
        progressLabel.setText(showProgress ? progressPrefix + " 0" : "");
        // Cancel stays enabled while a read runs even if showCancel is false.
        cancelItem.setEnabled(showCancel || running);
        messageLabel.getParent().layout(true);
    }

    /** The read ended: the time and the paging are brought up to date. */
    protected void finishLoading() {
        // Runs whether the read ended, failed or was cancelled; widgets are touched only while the
        // view is not disposed, but the callbacks are told either way.
        running = false;
        ProgressTimer.stop(monitorHandle);
        monitorHandle = null;
        if (!isDisposed()) {
            docsView.setControlsEnabled(true);
            progressLabel.setText("");
            messageLabel.setText("");
            if (executionTime != null) {
                // Shows the last recorded execution time, marked as not running.
                progressMonitor.setDuration(executionTime, false);
            }
            updateNavigation();
        }
        if (viewCallbacks != null) {
            viewCallbacks.setLoadingFinished(true);
        }
    }

    protected void showError(String title, Exception e) {
        // Ends the loading first, so paging works again before the modal dialog blocks.
        finishLoading();
        Logger.warn(e, title);
        MessageDialogs.showErrorWithThrowable(getShell(), title, e.getMessage(), e);
    }

    /** The status row: elapsed time, start and end of the run. */
    public StatusBar getStatusBar() {
        return progressMonitor;
    }

    public void setExecutionTime(Duration executionTime) {
        // Kept so finishLoading can show the time again after a read.
        this.executionTime = executionTime;
        if (progressMonitor != null && !progressMonitor.isDisposed()) {
            progressMonitor.setDuration(executionTime, false);
        }
    }

    // ------------------------------------------------------------------ owner

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getDatabaseName() {
        return database;
    }

    public String getCollectionName() {
        return collection;
    }

    /** Where the documents come from: the server and the database. */
    public Source getConnectionInfo() {
        // The server name is null when no connection has been set.
        return new Source(connection == null ? null : connection.getDisplayName(), database);
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    /** The views of a read cursor stay read-only unless set editable. */
    public void setEditable(boolean editable) {
        this.editable = editable;
        // Needs docsView to exist.
        docsView.setActiveEditable(editable);
    }

    @Override
    public boolean isReadOnly() {
        return !editable;
    }

    @Override
    public boolean isModifiable() {
        // False while a read runs, even when editable.
        return editable && !running;
    }

    public void setTabItem(ClosableTab tabItem) {
        this.tabItem = tabItem;
    }

    public ClosableTab getTabItem() {
        return tabItem;
    }

    /** Throws away the shown result, as when a new query is about to run. */
    public void resetCursor(QueryHandle handle, boolean clear) {
        // The running read is cancelled so it cannot apply its result over the new one; an empty
        // or null handle leaves the view as reset left it.
        if (request != null) {
            request.cancel();
        }
        if (clear) {
            reset();
        }
        if (handle != null && !handle.getResult().isEmpty()) {
            applyResult(handle, true);
        }
    }

    /** The state the view saves in a session. */
    public abstract TabDescriptorBase createTabDescriptor();

    // ------------------------------------------------------------------ export

    public abstract void exportDocuments();

    @Override
    public void exportResults() {
        exportDocuments();
    }

    /** Writes the documents read so far as CSV. */
    @Override
    public void exportResultsTo(ExportOptions options) {
        // Exports every cached document, not only the shown page; every cached item must be an
        // ObjectField, or the cast throws before the try.
        List<Document> documents = new ArrayList<>();
        for (Object field : pages.getDocuments()) {
            documents.add(CommandBuilder.toDocument((ObjectField) field));
        }
        try {
            // writeCsv returns how many documents it wrote, and the message names the clipboard or
            // the file to match the options.
            int written = ExportableResults.writeCsv(documents, options, getDisplay());
            MessageDialogs.showInfoMessage(getShell(), "Export", written + " documents exported"
                    + (options.toClipboard ? " to the clipboard." : " to " + options.fileName + "."));
        } catch (Exception e) {
            // The error path also ends loading through showError.
            showError("Export Failed", e);
        }
    }

    @Override
    public Object getResults() {
        // Null until the first result has been applied.
        return document == null ? null : document.getResult();
    }

    // ------------------------------------------------------------------ ResultsUpdateListener

    @Override
    public void onViewChanged() {
        updateActions();
    }

    @Override
    public void updateActions() {
        // Delegates to updateState, which passes the change on to the selection callbacks.
        updateState();
    }

    /** Brings the tool items up to date with the view's state. */
    public void updateState() {
        if (selectionCallbacks != null) {
            selectionCallbacks.onSelect();
        }
    }

    @Override
    public void showTreeView() {
        applyViewMode(DocsViewType.TREE);
    }

    @Override
    public void showTableView() {
        applyViewMode(DocsViewType.TABLE);
    }

    @Override
    public void showJsonView() {
        applyViewMode(DocsViewType.JSON);
    }

    @Override
    public void viewDocument() {
        // Viewing a document means switching to the JSON view.
        applyViewMode(DocsViewType.JSON);
    }

    /** Copies the selected documents as JSON to the clipboard. */
    @Override
    public void copyDocuments() {
        List<String> texts = new ArrayList<>();
        // Selections that are not ObjectField are skipped; the rest are joined one JSON text per
        // line.
        for (Object selected : docsView.getSelectedDocuments()) {
            if (selected instanceof ObjectField field) {
                texts.add(CommandBuilder.toDocument(field).toJson(JSON));
            }
        }
        // Nothing is copied and the callbacks are not told when no document was selected.
        if (texts.isEmpty()) {
            return;
        }
        Clipboard clipboard = new Clipboard(getDisplay());
        try {
            clipboard.setContents(new Object[] {String.join("\n", texts)}, new Transfer[] {TextTransfer.getInstance()});
        } finally {
            // An SWT clipboard holds native resources, so it is disposed even if setting the
            // contents fails.
            clipboard.dispose();
        }
        if (viewCallbacks != null) {
            viewCallbacks.onCopy();
        }
    }

    private void readOnly() {
        // Every editing entry point shows this same notice, so the documents are never changed
        // from this view.
        MessageDialogs.showInfoMessage(getShell(), "Read-only results",
                "These documents are the results of a query. Open the collection to change its documents.");
    }

    @Override
    public void insertDocument() {
        readOnly();
    }

    @Override
    public void openUpdateDialog(boolean preselectSearch) {
        readOnly();
    }

    @Override
    public void pasteDocuments() {
        readOnly();
    }

    @Override
    public void openRemoveDialog(boolean preselectSearch) {
        readOnly();
    }

    @Override
    public void followReference() {
        readOnly();
    }

    @Override
    public void removeDocuments() {
        readOnly();
    }

    @Override
    public void removeDocument() {
        readOnly();
    }

    @Override
    public void selectAll() {
        // In the JSON view nothing is selected, but the actions are still refreshed.
        if (docsView.isTreeVisible()) {
            docsView.getTreeView().getTreeControl().selectAll();
        } else if (docsView.isTableVisible()) {
            docsView.getTableView().getViewer().getTable().selectAll();
        }
        updateActions();
    }

    @Override
    public void editDocument(Function<EditorContext, DocumentEditor> editorFactory) {
        readOnly();
    }

    // ------------------------------------------------------------------ context menu

    @Override
    public void fillContextMenu(Menu menu) {
        // Old items are disposed first, so rebuilding the menu on each opening does not stack
        // duplicates.
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        populateMenu(menu, docsView.getDocumentState());
    }

    /** The view items of the context menu: copy and the view switches. */
    protected void populateMenu(Menu menu, DocumentState state) {
        MenuItem copy = new MenuItem(menu, SWT.PUSH);
        copy.setText("Copy documents");
        copy.setImage(IconRegistry.get(IconKey.Copy));
        // Copy is enabled from the current selection, not from the state's copy flags.
        copy.setEnabled(!docsView.getSelectedDocuments().isEmpty());
        copy.addListener(SWT.Selection, e -> copyDocuments());
        new MenuItem(menu, SWT.SEPARATOR);
        addViewItem(menu, "Tree View", DocsViewType.TREE, docsView.isTreeVisible());
        addViewItem(menu, "Table View", DocsViewType.TABLE, docsView.isTableVisible());
        addViewItem(menu, "JSON View", DocsViewType.JSON, docsView.isJsonVisible());
    }

    private void addViewItem(Menu menu, String text, DocsViewType type, boolean selected) {
        // SWT sends Selection to both the radio item being cleared and the one being set, so only
        // the newly selected item switches the view.
        MenuItem item = new MenuItem(menu, SWT.RADIO);
        item.setText(text);
        item.setSelection(selected);
        item.addListener(SWT.Selection, e -> {
            if (item.getSelection()) {
                applyViewMode(type);
            }
        });
    }

    // ------------------------------------------------------------------ helpers

    /** Where the documents of a view come from. */
    public static final class Source {

        private final String serverName;
        private final String databaseName;

        /**
         * Only code in this package creates a Source.
         */
        Source(String serverName, String databaseName) {
            this.serverName = serverName;
            this.databaseName = databaseName;
        }

        public String getServerName() {
            return serverName;
        }

        public String getDatabaseName() {
            return databaseName;
        }
    }

    /** The elapsed time of a run, with its start and end in the tooltip. */
    public static class StatusBar extends Label implements ProgressTimer.Target {

        private LocalDateTime startTime;
        private LocalDateTime endTime;

        StatusBar(Composite parent) {
            super(parent, SWT.NONE);
        }

        @Override
        protected void checkSubclass() {
        }

        public void setStartTime(LocalDateTime startTime) {
            this.startTime = startTime;
            // A new start clears the old end, so the tooltip never pairs a new start with a
            // previous finish.
            this.endTime = null;
            updateTooltip();
        }

        public void setEndTime(LocalDateTime endTime) {
            this.endTime = endTime;
            updateTooltip();
        }

        public void setDuration(Duration duration) {
            setDuration(duration, false);
        }

        @Override
        public void setDuration(Duration duration, boolean running) {
            if (isDisposed() || duration == null) {
                return;
            }
            long millis = duration.toMillis();
            // Under a second shows milliseconds, above it seconds with three decimals: 850 gives
            // "850 ms", 1234 gives "1.234 s", 61005 gives "61.005 s".
            String text = millis < 1000 ? millis + " ms" : String.format("%d.%03d s", millis / 1000, millis % 1000);
            setText((running ? "Running: " : "") + text);
            getParent().layout(true);
        }

        private void updateTooltip() {
            if (isDisposed()) {
                return;
            }
            // Drops fractions of a second; with neither time set the tooltip is empty.
            setToolTipText((startTime == null ? "" : "Started " + startTime.withNano(0))
                    + (endTime == null ? "" : "\nFinished " + endTime.withNano(0)));
        }
    }

    /**
     * Runs a query template again in the background and hands a page of its results to the view
     * on the UI thread.
     */
    public static class RequestFactory {

        /** Runs the query from its start and shows the first page. */
        public QueryRequest createRequest(QueryTemplate query, DocumentViewBase view, RoleCallback callback) {
            // Always starts at position 0 with the view's current pageSize.
            return createPageRequest(view.getConnectionInfo(), query, 0, view.pageSize, view);
        }

        /** Runs the query, skips to start and reads size documents into the view. */
        public QueryRequest createPageRequest(Source source, QueryTemplate query, int start, int size, DocumentViewBase view) {
            QueryRequest request = new QueryRequest();
            // One new thread per request; it reads off the UI thread so the view stays responsive.
            Thread worker = new Thread(() -> {
                QueryHandle handle = new QueryHandle(query);
                handle.setSkip(start);
                handle.setLimit(size);
                Exception error = null;
                // Try-with-resources closes the cursor after a normal end, an error or a cancel.
                try (MongoCursor<Document> cursor = query.openCursor()) {
                    int index = 0;
                    // Reads from the cursor's start and skips on the client, so start 100 with
                    // size 50 reads up to 150 documents and keeps positions 100 to 149; cancel is
                    // checked before each document.
                    while (cursor.hasNext() && index < start + size && !request.isCancelled()) {
                        Document next = cursor.next();
                        // The post-increment compares the old index, so the document at position
                        // start is the first one kept.
                        if (index++ >= start) {
                            handle.addDocument(CommandBuilder.fromDocument(next));
                        }
                    }
                } catch (Exception e) {
                    error = e;
                }
                // Copied into a variable that is never reassigned so the UI lambda can capture it.
                Exception failure = error;
                // A cancelled request or a disposed view drops the result without touching the UI.
                if (view.isDisposed() || request.isCancelled()) {
                    return;
                }
                // Widgets may only be changed on the UI thread; the view is checked again there
                // because it can be disposed before this runs.
                view.getDisplay().asyncExec(() -> {
                    if (view.isDisposed()) {
                        return;
                    }
                    if (failure != null) {
                        view.showError("Query Failed", failure);
                        return;
                    }
                    // Applies and shows the page before finishLoading re-enables paging, so the
                    // buttons see the new cache.
                    view.applyResult(handle, true);
                    view.finishLoading();
                });
            }, "Read documents of " + (source == null ? "" : source.getDatabaseName()));
            // A daemon thread does not keep the program alive when a read is still running at
            // exit.
            worker.setDaemon(true);
            worker.start();
            return request;
        }
    }
}
