/*
 * Shows documents read from an already open MongoDB cursor in a paged tree or table view, and
 * reads further pages from that cursor only on demand. The constructor builds the status label,
 * toolbar and document panel, binds the view events, runs the init() hook and then requests the
 * first page through loadPage. loadPage serves cached ranges directly; otherwise loadNextDocuments
 * reads the missing documents on a background thread and hands them to the UI thread, which packs
 * them into a QueryHandle for applyResult. The cursor field and the volatile cancelRequested flag
 * are shared by that worker and the UI thread: closeCursor nulls the cursor, and each reader
 * checks for null first. exportDocuments builds an export wizard from the override query, or else
 * the main query, together with the checked rows and the live cursor.
 */
package t3.utils.docsview.cursor;

import com.mongodb.client.MongoCursor;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.TaskLauncher;
import app.eldanex.gui.ContextNode;
import app.utils.QueryHandle;
import app.utils.NamedThread;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.WidgetFactory2;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.tabs.Connection;
import t3.utils.swt.tabs.TabContainer;
import app.utils.connman.ConnectionManager;
import app.utils.docsview.DocsViewPanel;
import app.utils.docsview.CopyMenuHelper;
import app.utils.docsview.NavigationInfo;
import app.utils.docsview.DocumentState;
import app.utils.docsview.QueryRequest;
import app.utils.docsview.DocsLayout;
import app.utils.docsview.DocumentViewBase;
import app.utils.docsview.DocumentViewCallbacks;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import t3.utils.export.wizard.CollectionExportWizard;
import t3.utils.export.options.ExportAvailability;
import t3.utils.export.options.ExportAvailabilityFactory;
import t3.utils.export.core.CursorExportAction;
import t3.utils.export.core.ExportFeatureGroup;
import t3.utils.export.core.SelectionHandler;
import t3.utils.export.core.TaskPanelBase;
import app.utils.gui.GridLayouts;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.wizard.ExportWizardDialog;
import app.utils.Feature;
import app.utils.RoleCallback;
import app.utils.AppRuntime;
import app.utils.ExportQueryBuilder;
import t3.utils.command.CommandBuilder;
import t3.utils.settings.AppSettings;
import app.utils.docsview.DocsViewType;
import t3.utils.query.template.QueryTemplate;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.timer.ProgressTimer;
import t3.utils.editor.TableEditorPage;

public abstract class LiveCursorView extends DocumentViewBase implements DocumentViewCallbacks {

    /**
     * Query behind the cursor; handles, page requests and createRequest are built from it, and
     * export uses it unless overrideQuery is set.
     */
    private final QueryTemplate query;
    /**
     * Only exportDocuments reads this, and it takes precedence over query when it is non-null.
     */
    private final QueryTemplate overrideQuery;
    /**
     * Written by the worker thread and the UI thread; null means the cursor is exhausted, failed
     * or closed, and every reader treats null as "no more documents".
     */
    private MongoCursor cursor = null;

    /**
     * One-shot focus target: applyResult focuses it once and then clears it.
     */
    private Control focusControl = null;
    /**
     * Passed to CopyMenuHelper when the context menu is built; only setExportable changes it.
     */
    private boolean cursorExportable = false;

    /**
     * Volatile because onCancel sets it on the UI thread while the worker loop in
     * loadNextDocuments reads it between documents.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Runs only from onCancel in this class.
     */
    private Runnable onLoaded;

    private ToolItem searchItem;
    protected Label statusLabel;
    protected ToolBar toolBar;
    protected ToolItem toolItem;

    private static final String TYPE_NAME = "LiveCursorView";

    /**
     * The flag holds only if the caller asks for it and either no connection info exists or
     * ConnectionManager reports its server as not available; for example true with an available
     * server gives false.
     */
    public void setExportable(boolean exportable) {
        cursorExportable = exportable
                && (null == getConnectionInfo() || !ConnectionManager.isAvailable(getConnectionInfo().getServerName()));
    }

    /**
     * The fields read by the first load (pageSize, cursor, query, jobRunner) are assigned before
     * anything else, because loadPage(0, pageSize) at the end starts reading right away.
     */
    public LiveCursorView(Composite parent, DocsLayout source, QueryTemplate queryTemplate, QueryTemplate overrideQuery, MongoCursor cursor, TableEditorPage editor, DocsViewType initialMode, Runnable onLoaded, int pageSize, Feature readFeature) {
        super(parent, SWT.NONE, editor, readFeature);
        this.onLoaded = onLoaded;

        enableCaching(true);
        this.pageSize = pageSize;
        this.cursor = cursor;
        this.query = queryTemplate;
        this.overrideQuery = overrideQuery;
        this.jobRunner = editor.getJobRunner();

        GridLayout pageLayout = GridLayoutBuilder.createDefault().build();
        setLayout(pageLayout);


        bindViewEvents(this);

        createToolbar();

        docsView = new DocsViewPanel(this, source, this, context);
        docsView.setLayoutData(GridDataBuilder.create().style(SWT.FILL, SWT.FILL).grab(true, true).build());
        docsView.initWithFormat(false, true, false, toViewMode(initialMode), AppSettings.current().getDefaultFormat());
        docsView.setFocusListener(focusListener);

        bindSelectionEvents(this);
        // In TREE mode the expand events are not bound.
        if (initialMode != DocsViewType.TREE) {
            bindExpandEvents(this);
        }
        applyViewMode(initialMode);

        initLayout();
        bindStateEvents(this);

        // Hook call made after all controls and bindings exist but before the first page is read.
        // Because it runs inside this constructor, a subclass override runs before that subclass's
        // own field initializers.
        init();

        // The first page goes through loadPage, so it takes the same cache check and background
        // read as later pages.
        loadPage(0, this.pageSize);
    }

    /**
     * Empty by default; subclasses may override it, bearing in mind the constructor ordering
     * above.
     */
    protected void init() {

    }

    /**
     * Lays out contentArea as two columns, status label on the left and toolbar on the right, and
     * assigns statusLabel, toolBar and searchItem, which setBackground, setForeground, setEnabled
     * and updateState later use.
     */
    protected void createToolbar() {
        GridLayout layout = GridLayouts.columns(2);
        contentArea.setLayout(layout);

        statusLabel = SwtUtils.createLabel(contentArea, GridDataBuilder.createDefault()
                .hint(8, 16)
                .style(SWT.FILL, SWT.CENTER)
                .grab(false, false).build());

        toolBar = (ToolBar) WidgetFactory2.toolBarFactory.create(contentArea);
        GridData gridData = GridDataBuilder.create().style(SWT.FILL, SWT.CENTER).grab(false, false).build();
        toolBar.setLayoutData(gridData);
        searchItem = createSearchItem(toolBar);
    }

    @Override
    protected boolean showsStatus() {
        return true;
    }

    @Override
    public void setBackground(Color background) {
        super.setBackground(background);
        SwtUtils.applyBackground(statusLabel, background);
        SwtUtils.applyBackground(toolBar, background);
    }

    @Override
    public void setForeground(Color foreground) {
        super.setForeground(foreground);
        SwtUtils.applyForeground(statusLabel, foreground);
        SwtUtils.applyForeground(toolBar, foreground);
    }

    /**
     * The search item is a ToolItem, not a Control, so its own enabled state is set explicitly
     * alongside the composite's.
     */
    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        searchItem.setEnabled(enable);
    }

    /**
     * Safe to call repeatedly: a null cursor returns at once, close errors are ignored, and the
     * finally block always clears the field so later reads see no cursor.
     */
    @Override
    protected void closeCursor() {
        if (null == cursor) return;

        try {
            cursor.close();
        } catch (Exception e) {
        } finally {
            cursor = null;
        }
    }

    /**
     * Both the base class condition and a further cursor document are needed.
     */
    @Override
    protected boolean canLoadMore() {
        if (!super.canLoadMore()) return false;

        return hasMoreDocuments();

    }

    /**
     * hasNext can fail, for example when the server connection drops; in that case the cursor is
     * closed and false is returned, so paging stops instead of raising an error.
     */
    @Override
    protected boolean hasMoreDocuments() {
        if (null == cursor) return false;
        try {
            return cursor.hasNext();
        } catch (Exception ex) {
            // clean up
            closeCursor();
            return false;
        }
    }

    /**
     * Ignored unless this view's shell is active. Loading is finished at once without waiting for
     * the worker, which stops after its current document once it sees the flag.
     */
    @Override
    protected void onCancel() {
        if (!SwtUtils.isActive(getShell())) return;

        cancelRequested = true;

        finishLoading();

        if (null != onLoaded) onLoaded.run();
    }

    /**
     * Reads up to pBatchSize documents on a named background thread, then on the UI thread passes
     * them to applyResult with skip pStart and limit pTotalCount. Read errors are collected, not
     * thrown, and shown as an "Execution Error" afterwards.
     */
    private void loadNextDocuments(final int pBatchSize, int pStart, int pTotalCount) {

        // The handle is created on the calling thread but filled only inside the later asyncExec.
        final QueryHandle handle = new QueryHandle(query);
        final Display display = getDisplay();
        final Thread thread = new NamedThread(() -> {
            List builders = new ArrayList<>(pBatchSize);
            Exception error = null;

            if (null != cursor) {
                try {
                    int i = 0;
                    // The loop ends after pBatchSize documents, when the cursor is exhausted, or
                    // when cancel is requested, whichever comes first.
                    while (i < pBatchSize && cursor.hasNext() && !cancelRequested) {
                        builders.add(CommandBuilder.fromDocument((Document) cursor.next()));
                        i++;
                        // Called from the worker thread; showProgress moves the label update onto
                        // the UI thread.
                        showProgress(i);
                    }
                    // Closing an exhausted cursor here makes hasMoreDocuments and canLoadMore
                    // return false for the next page.
                    if (!cursor.hasNext()) closeCursor();
                } catch (Exception ex) {
                    error = new Exception("Could not retrieve the next " + pBatchSize, ex);
                }
            }

            // If the display is gone, the documents read are dropped and the UI is not touched.
            if (display.isDisposed()) return;

            final Exception finalError = error;

            // All widget and handle updates happen here on the UI thread; documents read before an
            // error are still applied.
            display.asyncExec(() -> {
                handle.setSortSpec(queryOptions);
                handle.setSkip(pStart);
                handle.setLimit(pTotalCount);
                handle.setRequest(new QueryRequest());
                builders.forEach((Consumer<DocumentField>) handle::addDocument);
                applyResult(handle, true);
                // After cancellation the cursor is closed, so no later page can be read from it;
                // on error the error is shown instead of finishLoading.
                if (cancelRequested) {
                    closeCursor();
                    finishLoading();
                } else {
                    if (null == finalError) {
                        finishLoading();
                    } else {
                        showError("Execution Error", finalError);
                    }
                }
                // Runs on every path, paired with setBusy(false) made before the thread starts.
                setBusy(true);
            });
        }, "LiveCursorView::retrieveNextDoc");

        setBusy(false);
        showStatus("Loading...", true, false);

        thread.start();
    }

    /**
     * Serves a range from the page cache when it is fully present. Otherwise it reads only the
     * missing part from the cursor. For example, start 40, size 20 and 5 missing documents read 5
     * documents and pass skip 40 with limit 55.
     */
    @Override
    public void loadPage(int start, int size) {
        if (pages.containsRange(start, size)) {
            showCachedPage(start, size);
            return;
        }

        // A MongoDB cursor only moves forward, so ranges before the first cached index cannot be
        // read again.
        if (start < pages.getFirstIndex()) {
            MessageDialog.openInformation(getShell(), "Page no longer available", "The page is no longer available in memory. Please rerun the query.");
            return;
        }

        if (!isNavigable()) return;

        int count = pages.missingCount(start, size);
        int end = start + size - count;

        setBusy(false);
        loadNextDocuments(count, start, end);
        refreshPending = true;

    }

    /**
     * Can be called from any thread; the label update is skipped once the view is disposed or no
     * longer running. A count of 12 shows as the prefix followed by " 12".
     */
    public void showProgress(long count) {
        SwtUtils.runInUi(() -> {
            if (isDisposed()) return;
            if (!running) return;

            progressLabel.setText(String.format("%s %d", progressPrefix, count));
        });
    }

    @Override
    protected void populateMenu(Menu menu, DocumentState state) {
        super.populateMenu(menu, state);
        // The exportable flag comes from setExportable.
        CopyMenuHelper.populate(menu, this, cursorExportable, true);
    }

    /**
     * Options are offered only when they apply: the selected-documents option needs checked rows,
     * and the cursor option needs the current result to have fields. The feature checks are
     * lambdas, so they are evaluated when the wizard asks for them.
     */
    @Override
    public void exportDocuments() {
        ExportAvailability exportAvailability = ExportAvailabilityFactory.forAggregationExport();

        QueryTemplate usedQuery = (null != overrideQuery) ? overrideQuery : query;


        // Uses the database name from the connection info when present, otherwise
        // getDatabaseName().
        exportAvailability.taskPanel = new TaskPanelBase((null != this.getConnectionInfo()) ? this.getConnectionInfo().getDatabaseName() : getDatabaseName(), usedQuery.getQueryType(),
                usedQuery.getOptions());

        exportAvailability.featureGroup = new ExportFeatureGroup(usedQuery);

        if (!docsView.getCheckedRows().isEmpty()) {
            exportAvailability.selectedDocsAvailable = () -> AppRuntime.hasFeature(Feature.EXPORT_SELECTED_DOCUMENTS);
            exportAvailability.selectionListener = new SelectionHandler(docsView.getCheckedRows(),
                    getDatabaseName(),
                    database,
                    collection);
        }

        if (null != document && !document.getResult().getFields().isEmpty()
        ) {
            exportAvailability.cursorAvailable = () -> AppRuntime.hasFeature(Feature.EXPORT_CURRENT_CURSOR);
            exportAvailability.exportAction = new CursorExportAction(
                    ExportQueryBuilder.build(usedQuery.getOptions(), usedQuery.getFilter(), usedQuery.getSort(), usedQuery.getProjection()),
                    document.getResult().getFields(),
                    cursor,
                    getDatabaseName(),
                    database,
                    collection);
        }

        CollectionExportWizard wizard = new CollectionExportWizard(exportAvailability);

        ExportWizardDialog dialog = new ExportWizardDialog(getShell(), wizard);
        // Only a confirmed wizard launches the export task, in the tab container of this shell's
        // connection.
        if (Window.OK == dialog.open()) {
            Connection connection = Connection.forShell(getShell());
            TabContainer jobBehavior = connection.getTabContainer();

            TaskLauncher.launch(new ContextNode(
                    AppWindow.getInstance(),
                    wizard.getSources(),
                    wizard.getExportFormat(), "T3WizardDialog",
                    jobBehavior));

        }

    }

    @Override
    public void setLoadingStarted(boolean showProgress) {
    }

    @Override
    public void setLoadingFinished(boolean showProgress) {
    }

    /**
     * Clears the pending request on both the view and the handle before delegating to the base
     * class; afterwards it expands a single-document result in the tree and applies any pending
     * one-shot focus target.
     */
    @Override
    public void applyResult(QueryHandle handle, boolean refresh) {

        if (isDisposed()) return;

        setRequest((QueryRequest) null);
        handle.setRequest(null);
        super.applyResult(handle, refresh);

        if (null != handle && handle.getResult().size() == 1) {
            docsView.getTreeView().getViewer().setExpandedState(handle.getResult().getFirstField(), true);
        }

        if (null != focusControl && !focusControl.isDisposed()) {
            focusControl.setFocus();
            focusControl = null;
        }
    }

    /**
     * The control receives focus after the next applyResult, not immediately.
     */
    public void setFocusTarget(Control control) {
        focusControl = control;
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public boolean isScrollable() {
        return true;
    }


    /**
     * The download flag is ignored, and the main query is used even when overrideQuery is set.
     */
    @Override
    public QueryRequest createRequest(boolean download, RoleCallback callback) {
        return requestFactory.createRequest(query, this, callback);
    }

    /**
     * Gates the search item by the visible view: tree view uses TREE_VIEW_SEARCH, table view uses
     * TABLE_VIEW_SEARCH, and any other view leaves it enabled.
     */
    @Override
    public void updateState() {
        super.updateState();
        if (!SwtUtils.isDisposed(searchItem)) {
            if (docsView.isTreeVisible()) {
                searchItem.setEnabled(AppRuntime.hasFeature(Feature.TREE_VIEW_SEARCH));
            } else if (docsView.isTableVisible()) {
                searchItem.setEnabled(AppRuntime.hasFeature(Feature.TABLE_VIEW_SEARCH));
            } else {
                searchItem.setEnabled(true);
            }
        }
    }

    /**
     * Starts a fresh page request from the query. It refuses when the view is not navigable or a
     * previous operation is still running.
     */
    @Override
    public void retrieve(int start, int size) {
        if (!isNavigable()) return;

        if (running) {
            MessageDialogs.showInfoMessage(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        resetState();

        try {
            clearDocuments();
            setBusy(false);
            // Restarts the elapsed-time display from zero; the timer is stopped when this view is
            // disposed.
            if (!progressMonitor.isDisposed()) {
                progressMonitor.setDuration(Duration.ZERO, false);
                LocalDateTime startTime = LocalDateTime.now();
                progressMonitor.setStartTime(startTime);
                this.monitorHandle = ProgressTimer.start(progressMonitor, startTime);
                addDisposeListener(disposeEvent -> ProgressTimer.stop(monitorHandle));
            }

            setRequest(requestFactory.createPageRequest(getConnectionInfo(), query, start, size, this));

            finishRetrieve();

        } catch (Exception e) {
            // On failure the error is shown and the pending flags below stay unset.
            MessageDialogs.showErrorWithThrowable(getShell(), "Retrieve Documents", "Couldn't retrieve documents", e);
            return;
        }

        showStatus("Reading documents", false, false);
        refreshPending = true;
        readPending = true;
    }

    /**
     * The DocumentViewCallbacks notifications from here on are deliberately left empty in this
     * view.
     */
    @Override
    public void onNavigation(NavigationInfo pInfo) {
    }

    @Override
    public void onFieldChanged(FieldNode pNode, String pName) {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onClear() {
    }

    @Override
    public void onSort() {
    }

    @Override
    public void onFilter() {
    }

    @Override
    public void onSelect() {
    }

    @Override
    public void onExpand() {
    }

    @Override
    public void onCollapse() {
    }

    @Override
    public void onCopy() {
    }

    @Override
    public void onPaste() {
    }

    @Override
    public void onDelete() {
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onFocus() {
    }

    @Override
    public void onDispose() {
    }

    /**
     * Final, so every subclass reports the same tab type.
     */
    @Override
    public final TabDescriptorBase createTabDescriptor() {
        return new LiveCursorTypeAdapter(this);
    }
}
