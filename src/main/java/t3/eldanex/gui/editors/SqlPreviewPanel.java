package t3.eldanex.gui.editors;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

import app.utils.document.DocumentField;
import t3.utils.sqlexport.ExportMetrics;
import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.sqlexport.model.SqlComposer;
import t3.utils.sqlexport.model.SqlRecordSet;
import t3.utils.sqlexport.model.SqlTable;
import t3.utils.sqlexport.mongomappings.ColumnMapping;
import t3.utils.sqlexport.mongomappings.MappingSource;
import t3.utils.sqlexport.mongomappings.ParentMapping;
import t3.utils.sqlexport.mongomappings.SqlRecordSession;
import t3.utils.sqlexport.mongomappings.TableMapping;
import t3.utils.swt.DefaultPipelineBar;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.PipelineBar;
import t3.utils.swt.SwtUtils;

/**
 * Four tabs preview a table mapping applied to a document list: table, statements, preview log and
 * export log. The order of addTab in createTabFolder fixes the indices 0 to 3 that reload and
 * PreviewTabListener switch on.
 */
public class SqlPreviewPanel extends Composite
{
	// the table mapping currently previewed
	private TableMapping tableMapping;
	/**
	 * Raw list. reload casts each element to DocumentField, so any other element type fails there
	 * with a ClassCastException.
	 */
	private List documents;

	// the records composed when previewing the current mapping on the given documents
	private SqlRecordSet sqlRecords;

	// the composition session over records created
	private SqlRecordSession session;

	// the current source, to be shown optionally at any time
	private MappingSource currentSource;

	// options for live preview
	private Map options;

	// tabs
	private CTabFolder tabFolder;

	// tabs content (& delayed loading states)
	private MenuState tablePreview;
	/**
	 * Set when a deferred reload skipped the table page. Only refreshTable clears it.
	 */
	private boolean tableDirty;

	private TreeExpandListener scriptPreview;
	private boolean scriptDirty;
	/**
	 * Collects reset requests across deferred reloads, so a later unforced reload cannot drop an
	 * earlier forced one. refreshScriptIfDirty consumes it.
	 */
	private boolean scriptResetPending;

	private boolean logDirty;
	/**
	 * Same rule as scriptResetPending, consumed by refreshLogIfDirty.
	 */
	private boolean logResetPending;

	// option passed to the SQL statement preview
	private boolean detailed;

	// the log tab items are updated with a message count
	private CTabItem previewLogTab;
	private CTabItem exportLogTab;

	// there are 2 logs, one for preview, one for export
	private SqlLogView previewLogView;
	private SqlLogView exportLogView;

	public SqlPreviewPanel(Composite parent, int style, boolean showBreadcrumbsColumn, Map options)
	{
		super(parent, style);
		this.detailed = showBreadcrumbsColumn;
		this.options = options;

		// start with no documents and no records
		documents = Collections.emptyList();
		// Starts empty rather than null, so reload can merge into it and the table page has
		// records before any mapping is set.
		sqlRecords = SqlRecordSet.empty();

		setLayout(GridLayoutBuilder.create().margins(0, 5).build());
		tabFolder = createTabFolder(this);
		// Starts on the table tab, which reload's switch treats as index 0.
		tabFolder.setSelection(0);
	}

	// model

	public List<DocumentField> getDocuments()
	{
		return (List<DocumentField>) documents;
	}

	public void setDocuments(List documents)
	{
		this.documents = documents;
		// Each model change recomposes all records and, since noLive is false, refreshes every
		// preview page with a reset.
		reload(true, false);
	}

	public void setTableMapping(TableMapping tableMapping)
	{
		this.tableMapping = tableMapping;
		reload(true, false);
	}

	public void enableTableRedraw()
	{
		tablePreview.setRedraw(true);
	}

	public void setCurrentSource(MappingSource source)
	{
		showSource(source, PreviewTarget.BOTH);
	}

	/**
	 * Show the Export Log events for the given composition session.  If the active flag is true,
	 * activate the corresponding tab.
	 *
	 * @param session the composition session
	 * @param constraintMetrics supplier of the export metrics
	 * @param activate whether to activate (= show) the Export Log tab in the tab bar
	 */
	public void showExportLog(SqlRecordSession session, Supplier constraintMetrics, boolean activate)
	{
		// re-compose the export log view
		exportLogView.setSession(session, constraintMetrics);

		// show the now re-composed Export Log tab
		if (activate) {
			CTabFolder parent = exportLogTab.getParent();
			if (parent != null)
				parent.setSelection(exportLogTab);
		}
	}

	/**
	 * A nested source highlights its parent's table with no column. A nested source without a
	 * parent keeps its own table. A non-nested column mapping also highlights its column. source
	 * must not be null.
	 */
	private void showSource(MappingSource source, PreviewTarget target)
	{
		currentSource = source;

		SqlTable table = source.getTable();
		SqlColumn column = null;

		// - use the parent's table, if any
		if (source.isNested()) {
			final ParentMapping parent = source.getParent();
			if (parent != null) {
				table = parent.getTable();
			}
		}
		else if (source instanceof ColumnMapping) {
			// if the source is a column mapping, highlight its column
			final ColumnMapping columnMapping = (ColumnMapping)source;
			column = columnMapping.getColumn();
		}

		// update the tab folder contents
		if (target == PreviewTarget.TABLE || target == PreviewTarget.BOTH) {
			tablePreview.highlight(table, column);
		}

		if (target == PreviewTarget.SCRIPT || target == PreviewTarget.BOTH) {
			scriptPreview.highlight(table, column);
		}
	}

	/**
	 * Queued, so the highlight runs after any refresh queued ahead of it. It does nothing until a
	 * source has been set.
	 */
	private void refreshTarget(final PreviewTarget target)
	{
		SwtUtils.asyncExec(this, () -> {
			if (currentSource != null)
				showSource(currentSource, target);
		});
	}

	// UI setup

	private CTabFolder createTabFolder(Composite parentU)
	{
		final PipelineBar tabFolder = new DefaultPipelineBar(parentU, true);
		tabFolder.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());

		tabFolder.addTab("SQL Table Preview", createTablePage(tabFolder));
		tabFolder.addTab("SQL Statement Preview", createScriptPage(tabFolder));
		previewLogTab = tabFolder.addTab("SQL Preview Log Messages",  createPreviewLogPage(tabFolder));
		exportLogTab = tabFolder.addTab("SQL Export Log Messages",  createExportLogPage(tabFolder));

		SwtUtils.applyStyle(tabFolder);

		// listen for log count updates
		exportLogView.setOnCountChanged((Consumer<Long>) newCount -> SwtUtils.asyncExec(exportLogTab, () -> exportLogTab.setText("SQL Export Log Messages (" + newCount + ")")));

		// Selecting a tab refreshes pages that a deferred reload only marked dirty.
		tabFolder.addSelectionListener(new PreviewTabListener(this, tabFolder));
		return tabFolder;
	}

	final void refreshTableIfDirty()
	{
		if (tableDirty) refreshTable();
	}

	final void refreshScriptIfDirty()
	{
		if (scriptDirty) {
			// Passes the accumulated reset flag, then clears it so the next deferred refresh
			// starts without one.
			refreshScript(scriptResetPending);
			scriptResetPending = false;
		}
	}

	final void refreshLogIfDirty()
	{
		if (logDirty) {
			refreshLog(logResetPending);
			logResetPending = false;
		}
	}

	private Composite createTablePage(CTabFolder parentU)
	{
		tablePreview = new MenuState(parentU, SWT.H_SCROLL);
		tablePreview.setLayoutData(GridDataBuilder.createFill().grab(true, true).build());
		return tablePreview;
	}

	private Composite createScriptPage(CTabFolder parentU)
	{
		scriptPreview = new TreeExpandListener(parentU, 0);
		// Uses the constructor's detailed flag. setOptions later replaces it with its multiTable
		// argument.
		scriptPreview.setOptions(detailed, options);
		scriptPreview.setLayoutData(GridDataBuilder.create().build());
		return scriptPreview;
	}

	private Composite createPreviewLogPage(CTabFolder parentU)
	{
		previewLogView = new SqlLogView(parentU, 0);
		previewLogView.setLayoutData(GridDataBuilder.create().build());
		return previewLogView;
	}

	private Composite createExportLogPage(CTabFolder parentU)
	{
		exportLogView = new SqlLogView(parentU, 0);
		exportLogView.setLayoutData(GridDataBuilder.create().build());
		return exportLogView;
	}

	// public API

	public void setOptions(boolean multiTable, Map options)
	{
		this.options = options;
		scriptPreview.setOptions(multiTable, options);
	}

	/**
	 * Reload the preview with the configured documents and table mapping.
	 *
	 * @param force whether the refreshed pages are reset
	 * @param noLive whether to defer refreshing the inactive pages until they are selected
	 */
	public void reload(boolean force, boolean noLive)
	{
		// clear sql records
		sqlRecords = SqlRecordSet.empty();

		// The timing covers composing and closing the session and feeds the preview log metrics.
		long startTime = System.currentTimeMillis();
		SqlComposer composer = null;
		// A fresh session is made on every reload, even without a mapping, so the log always
		// reflects the latest reload.
		session = new SqlRecordSession("Live Preview", options);

		if (tableMapping != null) {
			// remember the composer
			composer = tableMapping.getComposer();

			// initialize the session and compose the given documents into records
			tableMapping.begin(session);
			// Records are merged in document order.
			for (Object document : documents) {
				SqlRecordSet composed = tableMapping.compose(session, (DocumentField) document);
				sqlRecords = sqlRecords.merge(composed);
			}
		}

		// The session is closed before elapsed is taken, so the measured time includes close.
		session.close();
		Duration elapsed = Duration.ofMillis(System.currentTimeMillis() - startTime);

		// set records for bound preview
		tablePreview.setRecords(sqlRecords);

		// pass the table mapping's composer, even when undefined
		tablePreview.setComposer(composer);

		// update the other tabs
		scriptPreview.setDocuments(documents);
		scriptPreview.setTableMapping(tableMapping);

		final long docCount = documents.size();
		// docCount is passed twice. For example, 3 documents composed in 250 ms give metrics with
		// elapsed 250 ms and both counts 3.
		previewLogView.setSession(session, () -> new ExportMetrics(100, elapsed, docCount, docCount, null));

		// redraw the active page first; either defer the others or redraw them as well
		switch (tabFolder.getSelectionIndex()) {
			// The active page is queued first. With noLive, the other pages are only marked dirty
			// and are refreshed when their tab is selected.
			case 0: {
				// table preview tab
				SwtUtils.asyncExec(this, this::refreshTable);
				if (noLive) {
					markScriptDirty(force);
					markLogDirty(force);
					break;
				}
				SwtUtils.asyncExec(this, () -> refreshScript(force));
				SwtUtils.asyncExec(this, () -> refreshLog(force));
				break;
			}

			case 1: {
				// script preview tab
				SwtUtils.asyncExec(this, () -> refreshScript(force));
				if (noLive) {
					markTableDirty();
					markLogDirty(force);
					break;
				}
				SwtUtils.asyncExec(this, this::refreshTable);
				SwtUtils.asyncExec(this, () -> refreshLog(force));
				break;
			}

			case 2: {
				// log messages tab
				SwtUtils.asyncExec(this, () -> refreshLog(force));
				if (noLive) {
					markTableDirty();
					markScriptDirty(force);
					break;
				}
				SwtUtils.asyncExec(this, this::refreshTable);
				SwtUtils.asyncExec(this, () -> refreshScript(force));
				break;
			}

			// This covers the export log tab (index 3), which reload does not rebuild, and no
			// selection (-1). All three preview pages are handled alike.
			default: {
				if (noLive) {
					markTableDirty();
					markScriptDirty(force);
					markLogDirty(force);
					break;
				}
				SwtUtils.asyncExec(this, this::refreshTable);
				SwtUtils.asyncExec(this, () -> refreshScript(force));
				SwtUtils.asyncExec(this, () -> refreshLog(force));
				break;
			}
		}
	}

	private void markTableDirty()
	{
		tableDirty = true;
	}

	private void markScriptDirty(boolean resetNeeded)
	{
		// OR keeps a pending reset until it is consumed. For example, reload(true, true) followed
		// by reload(false, true) still resets the script page.
		scriptResetPending |= resetNeeded;
		scriptDirty = true;
	}

	private void markLogDirty(boolean resetNeeded)
	{
		logResetPending |= resetNeeded;
		logDirty = true;
		// The title is refreshed even while the content is deferred, so the count matches the new
		// session.
		updateLogTabTitle();
	}

	private void refreshTable()
	{
		// Redraw is turned off during the rebuild. finally turns it back on even if refresh
		// throws.
		tablePreview.setRedraw(false);
		try {
			tablePreview.refresh();
			// Cleared only after refresh returns, so a failed refresh is tried again on the next
			// tab selection.
			tableDirty = false;
			// The rebuilt content loses the highlight, so it is applied again.
			refreshTarget(PreviewTarget.TABLE);
		} finally {
			tablePreview.setRedraw(true);
		}
	}

	private void refreshScript(boolean resetNeeded)
	{
		scriptPreview.setRedraw(false);
		try {
			scriptPreview.refresh(resetNeeded);
			scriptDirty = false;
			refreshTarget(PreviewTarget.SCRIPT);
		} finally {
			scriptPreview.setRedraw(true);
		}
	}

	private void refreshLog(boolean resetNeeded)
	{
		previewLogView.setRedraw(false);
		try {
			updateLogTabTitle();
			previewLogView.refresh(resetNeeded);
			logDirty = false;
		} finally {
			previewLogView.setRedraw(true);
		}
	}

	/**
	 * session is read when the queued task runs, so the count comes from whichever session is
	 * current then, not at queue time.
	 */
	private void updateLogTabTitle()
	{
		SwtUtils.asyncExec(this, () -> {
			// update the tab item title with the latest log message count
			int messageCount = session.getLog().getMessages().size();
			previewLogTab.setText("Log Messages Preview (" + messageCount + ")");
		});
	}
}
