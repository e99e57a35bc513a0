/*
 * Shows paged query results in an SWT table, with a toolbar for navigation and page size, and
 * serves as the listener that background queries report to. showResult adds incoming documents to
 * a PageCache at the result's offset, and each visible page is then read back from that cache.
 * Navigation runs through loadPage, which shows cached ranges directly and otherwise lets
 * fetchPage rerun the query or fetch the missing rows. The busy flag is set by runQuery and
 * cleared when a query finishes or fails.
 */
package t3.eldanex.gui.profiler;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.QueryHandle;
import t3.utils.loading.RowLoader;
import t3.utils.settings.AppSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.verify.NumericVerifyListener;
import t3.utils.execution.core.QueryExecutor;
import app.utils.connman.Connection;
import app.utils.docsview.ChangeKind;
import app.utils.docsview.ColumnResizeListener;
import app.utils.docsview.DocumentTableViewer;
import app.utils.docsview.PageCache;
import app.utils.docsview.QueryRequest;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.eldanex.gui.profiler.query.ResultFields;
import t3.utils.keybinding.KeyListeners;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.keybinding.ShortcutUtils;

public class QueryResultsPanel implements ColumnResizeListener {

	private final static int DEFAULT_ROW_LIMIT = 256;
	private final QueryFetcher fetcher = new QueryFetcher();
	/**
	 * Documents fetched so far, indexed by absolute position. Every page shown is read from here,
	 * so results must be added before showPage runs.
	 */
	protected PageCache pagingState = new PageCache();
	private boolean hasGroups = false;
	/**
	 * The slice currently bound to the viewer, replaced on each showPage.
	 */
	List<DocumentField> rows;
	/**
	 * Absolute index of the first row on screen. Next and previous pages are computed from it.
	 */
	protected int offset = 0;
	int pageSize;
	{
		int fromSettings = AppSettings.getInstance().getDefaultPageSize();
		pageSize = fromSettings;
	}

	boolean busy = false;
	final Composite panel;
	private final ResultsViewMode viewType;
	/**
	 * The request whose callbacks are still accepted. Callbacks for any other request fail
	 * isCurrentQuery and are dropped.
	 */
	private QueryRequest currentQuery;

	private Connection connection;
	private QueryExecutor connector;

	/**
	 * The last handle given to showResult. Paging mode, total count and the spec used to fetch
	 * more rows are read from it.
	 */
	private QueryHandle queryResult = null;
	private ToolItem refreshButton;

	private ToolItem firstPageButton;
	private ToolItem prevPageButton;
	private ToolItem nextPageButton;
	ToolItem jsonButton;

	Combo pageSizeCombo;
	private Label rangeLabel;

	private Composite tableHolder;
	TableViewer tableViewer;
	Table table;
	final RowLoader rowLoader = new RowLoader();

	public QueryResultsPanel(final Composite parent, final Connection connection, final ResultsViewMode viewType) {
		super();
		panel = parent;
		this.connection = connection;
		this.viewType = viewType;
		parent.setLayout(GridLayoutBuilder.create().margins(0, 0, 8, 0).build());
		// The results-table mode starts at 1000 rows per page. This must come before buildToolbar,
		// which fills the size combo from pageSize.
		if (viewType == ResultsViewMode.RESULTS_TABLE)
			pageSize = 1000;
		buildToolbar(parent);
	}

	/**
	 * Builds a table inside a new holder under the panel, with one column per ResultFields key and
	 * its Integer value as the width weight. Each column gets a sort listener and a label provider
	 * bound to its field. showResult does nothing until this has created the table and viewer, and
	 * disposeTable removes the holder again.
	 */
	public void buildColumns(Map fields) {
		if (SwtUtils.isDisposed(panel))
			return;
		tableHolder = new Composite(panel, 0);
		tableHolder.setLayoutData(GridDataBuilder.create().align(4, 4).grab(true, true).hint(-1, 500).build());
		table = (Table) WidgetFactory2.TABLE.create(tableHolder);
		TableColumnLayout autoLayout = new TableColumnLayout();
		this.tableViewer = new DocumentTableViewer(table);

		for (Map.Entry entry : (Set<Map.Entry>) fields.entrySet()) {
			ResultFields field = (ResultFields) entry.getKey();
			TableColumn column = new TableColumn (table, 0);
			column.setText(field.getDisplayName());
			if (StringUtils.isNotBlank(field.getToolTipText()))
				column.setToolTipText(field.getToolTipText());
			addSortListener(column);
			// Weight and minimum width come from the same number: a weight of 3 gives a 30-pixel
			// minimum width.
			autoLayout.setColumnData(column, new ColumnWeightData(((Integer)entry.getValue()).intValue(), ((Integer)entry.getValue()).intValue() * 10));

			TableViewerColumn viewerColumn = new TableViewerColumn(this.tableViewer, column);
			viewerColumn.setLabelProvider(new ResultLabelProvider(this, field));
		}

		table.addSelectionListener(new ResultsSelectionListener(this));

		tableHolder.setLayout(autoLayout);
		this.tableViewer.setContentProvider(new ArrayContentProvider());
		// Relayout starts above the holder so the holder, added after the toolbar, is given space.
		tableHolder.getParent().layout(true, true);
	}

	/**
	 * Hook for subclasses. The base panel ignores selections and reports them as not handled.
	 */
	public boolean onRowSelected(DocumentField selectedDoc) {
		return false;
	}

	public boolean isBusy() {
		return this.busy;
	}

	/**
	 * Steps SWT.NONE to SWT.UP to SWT.DOWN and back to SWT.NONE; any other direction also gives SWT.NONE.
	 */
	final int nextSortDirection(int currentDirection) {
		if (currentDirection == SWT.NONE)
			return SWT.UP;
		if (currentDirection == SWT.UP)
			return SWT.DOWN;
		if (currentDirection == SWT.DOWN) {
			return SWT.NONE;
		}
		return SWT.NONE;
	}

	public void addSortListener(TableColumn column) {
		ColumnSortListener sortListener = new ColumnSortListener(this);
		column.addSelectionListener(sortListener);
	}

	/**
	 * Lays out the paging buttons, size combo, range label and JSON bar in one row and then wires
	 * their listeners. The three paging buttons start disabled. The refresh button is created only
	 * in group-by mode and is null in every other mode.
	 */
	protected void buildToolbar(Composite parent) {
		Composite toolbar = new Composite(parent, 0);
		toolbar.setLayout(GridLayoutBuilder.create().margins(5, 5, 0, 0).numColumns(6).equalWidth(false).build());
		toolbar.setLayoutData(GridDataBuilder.create().align(4, 16777216).grab(true, false).build());

		ToolBar toolbarBar = (ToolBar)WidgetFactory2.TOOL_BAR.create(toolbar);
		toolbarBar.setLayoutData(GridDataBuilder.createPlain().align(4, 16777216).grab(false, false).build());

		if (this.viewType == ResultsViewMode.GROUP_BY_TABLE) {
			this.refreshButton = new ToolItem(toolbarBar, 8);
			this.refreshButton.setImage(IconRegistry.getImage(IconKey.Refresh));
			this.refreshButton.setToolTipText("Refresh");
			SwtUtils.addSeparator(toolbarBar, 4);
		}

		this.firstPageButton = new ToolItem(toolbarBar, 8);
		this.firstPageButton.setImage(IconRegistry.getImage(IconKey.FirstPage));
		this.firstPageButton.setToolTipText("Show first page of results");
		this.firstPageButton.setEnabled(false);

		SwtUtils.addSeparator(toolbarBar, 4);

		this.prevPageButton = new ToolItem(toolbarBar, 8);
		this.prevPageButton.setImage(IconRegistry.getImage(IconKey.PrevPage));
		this.prevPageButton.setToolTipText("Show previous page of results");
		this.prevPageButton.setEnabled(false);

		SwtUtils.addSeparator(toolbarBar, 4);

		this.nextPageButton = new ToolItem(toolbarBar, 8);
		this.nextPageButton.setImage(IconRegistry.getImage(IconKey.NextPage));
		this.nextPageButton.setToolTipText("Show next page of results");
		this.nextPageButton.setEnabled(false);

		SwtUtils.addSpacer(toolbar, GridDataBuilder.create().hint(8, 16).align(16777216, 16777216).grab(false, false).build());

		this.pageSizeCombo = (Combo)WidgetFactory2.COMBO.create(toolbar);

		SwtUtils.addSpacer(toolbar, GridDataBuilder.create().hint(8, 16).align(16777216, 16777216).grab(false, false).build());

		this.rangeLabel = new Label(toolbar, 0);
		// Insert the current page size in sorted position among the preset sizes
		int aSize = -1;
		for (int step : PageCache.PAGE_SIZES) {
			// Worked example, with presets of 50, 100 and 500 and a pageSize of 75: the check
			// fires once before 100, giving 50, 75, 100, 500. A size equal to a preset fires
			// nothing, so it is not listed twice.
			if (aSize < this.pageSize && this.pageSize < step) {
				this.pageSizeCombo.add("" + this.pageSize);
			}
			this.pageSizeCombo.add("" + step);
			aSize = step;
		}
		// A size above every preset is appended last.
		if (this.pageSize > aSize) {
			this.pageSizeCombo.add("" + this.pageSize);
		}

		this.pageSizeCombo.setLayoutData(GridDataBuilder.create().align(4, 16777216).hint(3 * this.pageSizeCombo.getTextHeight(), -1).build());
		this.pageSizeCombo.setText("" + this.pageSize);
		this.pageSizeCombo.setToolTipText("Sets the number of documents to show per page");

		if (this.viewType == ResultsViewMode.GROUP_BY_TABLE) {
			this.refreshButton.addSelectionListener(new InputAction(this));
		}

		this.firstPageButton.addSelectionListener(new ResetPageListener(this));
		this.prevPageButton.addSelectionListener(new PrevPageListener(this));
		this.nextPageButton.addSelectionListener(new NextPageListener(this));
		this.pageSizeCombo.addSelectionListener(new ProfilerSwitchListener(this));

		ShortcutTable shortcuts = new ShortcutTable();
		// The bound key commits the typed size, showing 1 in place of anything below 1, and
		// reloads from the current offset with it.
		shortcuts.newBinding(ShortcutUtils.plainKeyMatcher()).thenRun(() -> {
			updatePageSizeFromText(true);
			loadPage(this.offset, this.pageSize);
		});

		this.pageSizeCombo.addKeyListener(KeyListeners.createKeyListener(shortcuts));
		this.pageSizeCombo.addVerifyListener(new NumericVerifyListener());
		// Typing only updates pageSize quietly. No reload happens until the key binding or another
		// navigation.
		this.pageSizeCombo.addModifyListener(e -> updatePageSizeFromText(false));

		buildJsonBar(toolbar);
	}

	/**
	 * Shows a one-based range built from the zero-based start and the table's row count. For
	 * example, start 100 with 50 rows reads "Documents 101 to 150", with US digit grouping above
	 * 999. An empty table shows dashes.
	 */
	protected void updateRangeLabel(int displayedFrom) {
		if (SwtUtils.isDisposed(this.rangeLabel))
			return;
		int showing = this.table.getItemCount();
		StringBuilder sb = new StringBuilder();
		sb.append("Documents ");
		if (showing > 0) {
			sb.append(NumberFormat.getNumberInstance(Locale.US).format(1 + displayedFrom));
			sb.append(" to ");
			sb.append(NumberFormat.getNumberInstance(Locale.US).format(displayedFrom + showing));
		} else {
			sb.append("-- to --");
		}
		this.rangeLabel.setText(sb.toString());
		this.rangeLabel.getParent().layout(true, true);
	}

	public void buildJsonBar(Composite parent) {
		ToolBar toolbarBar = (ToolBar)WidgetFactory2.TOOL_BAR.create(parent);
		toolbarBar.setLayout(GridLayoutBuilder.createCompact().build());
		toolbarBar.setLayoutData(GridDataBuilder.create().align(16777224, 16777216).grab(true, false).build());

		this.jsonButton = new ToolItem(toolbarBar, 0);
		this.jsonButton.setText("View Full JSON");
		this.jsonButton.setImage(IconRegistry.getImage(IconKey.DocumentView));
		this.jsonButton.addSelectionListener(new FullJsonListener(this));
	}

	public void disposeTable() {
		if (!SwtUtils.isDisposed(this.tableHolder))
			this.tableHolder.dispose();
	}

	public void setConnector(QueryExecutor connector) {
		this.connector = connector;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Returns the document of the first selected row, or null when nothing is selected. The table
	 * must already exist.
	 */
	public DocumentField getSelectedDocument() {
		TableItem[] selected = this.table.getSelection();
		if (selected.length > 0)
			return (DocumentField)selected[0].getData();
		return null;
	}

	/**
	 * The arguments are limit then offset, the reverse of fetchPage and loadPage. While busy, the
	 * request is refused with a warning and nothing else changes.
	 */
	public void runQuery(int limit, int offset) {
		if (this.busy) {
			MessageDialogs.showWarning(this.panel.getShell(), "Busy", "Previous operation still running!");
			return;
		}
		this.busy = true;
		disableControls();
		ensurePageSizeText();

		if (null != this.connection && null != this.connector) {
			this.fetcher.startQuery(this.connection, this.connector, limit, offset, this);
		}
	}

	/**
	 * Decides how to get the rows from offset to offset+limit. A cached range is shown. A start
	 * before the cache reruns the query. A locally paged result shows whatever the cache holds. A
	 * result that is not server-paged reruns the query. A server-paged result whose cache already
	 * reaches the total fetches only the rows still missing.
	 */
	public void fetchPage(int offset, int limit) {
		if (this.pagingState.containsRange(offset, limit)) {
			showPage(offset, limit);
			return;
		}
		if (this.pagingState.getFirstIndex() > offset) {
			runQuery(limit, offset);
			return;
		}
		// getTotalCount is -1 unless the result is server-paged, so only server-paged results take
		// this branch. For example, a cache ending at index 99 with a total of 500 reruns the
		// query.
		if (this.pagingState.getLastIndex() + 1 < getTotalCount()) {
			runQuery(limit, offset);
			return;
		}
		if (isLocallyPaged()) {
			showPage(offset, limit);
			return;
		}
		if (!isServerPaged()) {
			runQuery(limit, offset);
			return;
		}
		int missingAfter = this.pagingState.missingCount(offset, limit);

		// missingAfter is the number of rows in the requested range that the cache lacks. A null
		// request means nothing was started, so the current query stays as it was.
		QueryRequest pagingQuery = this.fetcher.fetchMore(this.connection, this.queryResult.getQuerySpec(), offset, offset + limit - missingAfter, missingAfter, this);
		if (pagingQuery == null)
			return;
		// Making the new request current lets its callbacks through and rejects those of the
		// earlier one.
		setCurrentQuery(pagingQuery);
	}

	@Override
	public void showResult(QueryHandle queryResult, boolean append) {
		// Stored even when the handle carries no result, so later paging checks read this handle.
		this.queryResult = queryResult;

		if (null == queryResult || null == queryResult.getResult())
			return;
		this.hasGroups = CollectionUtils.isNotEmpty(queryResult.getResult().getDocuments());

		if (SwtUtils.isDisposed(this.table) || null == this.tableViewer) {
			return;
		}

		// Documents are cached at the handle's result offset. The page is then drawn from the
		// cache starting at the handle's own offset, with the current page size.
		this.pagingState.addPages(queryResult.getResult().getDocuments(), queryResult.getResultOffset());
		showPage(queryResult.getOffset(), this.pageSize);

		// Group-by mode reports no selection. Other modes select the first row if there is one,
		// clear the sort indicator and report that row.
		if (this.viewType == ResultsViewMode.GROUP_BY_TABLE) {
			onRowSelected((DocumentField)null);
		} else {
			DocumentField selectedDoc = null;
			if (this.table.getItems().length > 0) {
				this.table.setSelection(0);
				selectedDoc = (DocumentField)this.table.getSelection()[0].getData();
			}
			this.table.setSortDirection(0);
			onRowSelected(selectedDoc);
		}
	}

	protected void showPage(int offset, int limit) {
		// offset is updated before the label is built, so the label and the next navigation both
		// use the new start.
		this.rows = this.pagingState.getPages(offset, limit);
		this.offset = offset;
		this.tableViewer.setInput(this.rows);
		updateRangeLabel(offset);
		this.tableViewer.refresh();
		this.table.layout(true, true);
	}

	protected void clearResult() {
		if (this.queryResult != null)
			this.queryResult.clear();
	}

	@Override
	public boolean isDisposed() {
		return false;
	}

	@Override
	public QueryRequest getCurrentQuery() {
		return this.currentQuery;
	}

	@Override
	public void setCurrentQuery(QueryRequest query) {
		this.currentQuery = query;
	}

	@Override
	public boolean isCurrentQuery(QueryRequest query) {
		// Compares with equals against the stored request. When no request is current, every
		// callback is rejected.
		return (null != this.currentQuery && this.currentQuery.equals(query));
	}

	@Override
	public void onDocumentUpdated(DocumentField document) {}

	@Override
	public void onQueryFinished() {
		// Only clears busy. Re-enabling the controls is left to updateNavState or to a subclass.
		this.busy = false;
	}

	@Override
	public void onDocumentReplaced(DocumentField doc, DocumentField nestedDoc) {}

	@Override
	public void refresh() {}

	@Override
	public void onRowError(String rowKey, String error, Throwable cause) {}

	@Override
	public void onQueryFailed(String error, Throwable cause) {
		this.busy = false;
	}

	@Override
	public void asyncExecOnUiThread(Runnable runnable) {
		if (isDisposed())
			return;
		SwtUtils.asyncExec(runnable);
	}

	@Override
	public void onFieldChanged(FieldNode node, ChangeKind changeKind) {}

	@Override
	public void onFieldRemoved(FieldNode field) {}

	@Override
	public void onFieldValueError(FieldNode oldField, Object newValue, Throwable error) {}

	@Override
	public void onFieldAdded(FieldNode node) {}

	@Override
	public void onFieldNameError(FieldNode node, String error, Throwable cause) {}

	@Override
	public void onFieldWarning(String field, String reason) {}

	@Override
	public void onSizeComputed(long uncompressedSize, long compressedSize) {}

	public boolean hasGroupedData() {
		return this.hasGroups;
	}

	/**
	 * -1 means the total is unknown: there is no result yet, or the result is not server-paged.
	 */
	protected int getTotalCount() {
		if (this.queryResult == null || !this.queryResult.isServerPaged())
			return -1;
		return this.queryResult.getTotalCount();
	}

	/**
	 * Text that does not parse, whether empty or too large for an int, falls back to the
	 * connection's own page size unless the connection uses the global setting, and to the global
	 * default otherwise. Values below 1 become 1, and only with showError is the combo rewritten.
	 * For example, "0" gives a page size of 1.
	 */
	final void updatePageSizeFromText(boolean showError) {
		int parsed = 0;
		try {
			parsed = Integer.parseInt(this.pageSizeCombo.getText());
		} catch (NumberFormatException nfe) {
			parsed = (this.connection != null && !this.connection.getConfig().isUseGlobalPageSize()) ? this.connection.getConfig().getPageSize() : AppSettings.getInstance().getDefaultPageSize();
		}
		if (parsed < 1) {
			parsed = 1;
			if (showError)
				this.pageSizeCombo.setText("" + parsed);
		}
		this.pageSize = parsed;
	}

	/**
	 * Restores a blank combo to the mode's default: 1000 for the results table, otherwise the
	 * settings default.
	 */
	public void ensurePageSizeText() {
		if (StringUtils.isNotBlank(this.pageSizeCombo.getText()))
			return;
		if (this.viewType == ResultsViewMode.RESULTS_TABLE) {
			this.pageSizeCombo.setText("1000");
		} else {
			this.pageSizeCombo.setText("" + AppSettings.getInstance().getDefaultPageSize());
		}
	}

	/**
	 * Shared entry point for navigation and size changes. Button states are refreshed after the
	 * page is shown or requested.
	 */
	protected void loadPage(int offset, int limit) {
		if (this.pagingState.containsRange(offset, limit)) {
			showPage(offset, limit);
		} else {
			fetchPage(offset, limit);
		}
		updateNavState();
	}

	protected boolean isLocallyPaged() {
		return (this.queryResult != null && this.queryResult.isLocallyPaged());
	}

	protected boolean isServerPaged() {
		return (this.queryResult != null && this.queryResult.isServerPaged());
	}

	protected void showNextPage() {
		// The next start is the current offset plus the rows actually shown. For example, 30 rows
		// at offset 100 move to 130.
		loadPage(this.offset + this.table.getItemCount(), this.pageSize);
	}

	protected void showPrevPage() {
		// Clamped at 0: from offset 30 with a page size of 50, it goes to 0.
		if (this.offset == 0)
			return;
		loadPage(Math.max(0, this.offset - this.pageSize), this.pageSize);
	}

	/**
	 * True when the last cached row is already on screen and the result is not server-paged. With
	 * offset 0, 50 rows and a last index of 49, 0+50-1 reaches 49, so this returns true.
	 * updateNavState enables the next button only when this is false.
	 */
	protected boolean canGoNext() {
		if (SwtUtils.isDisposed(this.table))
			return false;
		boolean localNext = (this.offset + this.table.getItemCount() - 1 >= this.pagingState.getLastIndex());
		if (this.queryResult != null) {
			localNext = localNext && !this.queryResult.isServerPaged();
		}
		return localNext;
	}

	/**
	 * First and previous are enabled only away from offset 0. The JSON button is switched off in
	 * every case, and the size combo is re-enabled.
	 */
	public void updateNavState() {
		SwtUtils.setEnabled(this.refreshButton, true);
		SwtUtils.setEnabled(this.firstPageButton, (this.offset > 0));
		SwtUtils.setEnabled(this.prevPageButton, (this.offset > 0));
		SwtUtils.setEnabled(this.nextPageButton, !canGoNext());
		if (!SwtUtils.isDisposed(this.jsonButton)) {
			this.jsonButton.setEnabled(false);
		}
		if (!SwtUtils.isDisposed(this.pageSizeCombo))
			this.pageSizeCombo.setEnabled(true);
	}

	public void enableRefresh() {
		SwtUtils.setEnabled(this.refreshButton, true);
	}

	public void setPageSize(int size) {
		this.pageSize = size;
		if (!SwtUtils.isDisposed(this.pageSizeCombo))
			this.pageSizeCombo.setText("" + size);
	}

	public int getPageSize() {
		return this.pageSize;
	}

	/**
	 * Clears the held result, restores the size text, then passes a new empty handle to
	 * showResult, which stores it as the current result.
	 */
	public void resetAndRefresh() {
		clearResult();
		ensurePageSizeText();
		showResult(new QueryHandle(), false);
	}

	/**
	 * Each widget is checked for disposal before being disabled, so this can run while the panel
	 * is being torn down.
	 */
	public void disableControls() {
		if (!SwtUtils.isDisposed(this.refreshButton))
			this.refreshButton.setEnabled(false);
		if (!SwtUtils.isDisposed(this.firstPageButton))
			this.firstPageButton.setEnabled(false);
		if (!SwtUtils.isDisposed(this.prevPageButton))
			this.prevPageButton.setEnabled(false);
		if (!SwtUtils.isDisposed(this.nextPageButton))
			this.nextPageButton.setEnabled(false);
		if (!SwtUtils.isDisposed(this.jsonButton))
			this.jsonButton.setEnabled(false);
		if (!SwtUtils.isDisposed(this.pageSizeCombo))
			this.pageSizeCombo.setEnabled(false);
	}
}
