/*
 * Builds and drives an SWT editor tab that configures an import from one SQL table into a target
 * collection, keeping every setting in one ImportUnit held inside an ImportBatch. Widget callbacks
 * write straight into that unit and call markDirty. The null, error and array option combos, along
 * with the field checkboxes, also call refreshFieldList, which rebuilds the unit's field list and,
 * while a source connection is open, starts a background conversion that feeds the output preview.
 * Schema reads run on a two-thread executor and are matched to the newest request by an atomic
 * counter before their results are passed back to the UI thread. A tab is made through the static
 * factories or restored from an ImportBatchState, and buildState writes the keys that the
 * restoring constructor reads back. The suppressDirty flag is raised around programmatic setup so
 * that restoring connections and targets does not mark the tab as changed.
 */
package t3.utils.export.sqlimport;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.DataTabManager;
import app.eldanex.gui.CopyMenuHelper;
import app.eldanex.gui.StyledLabels;
import t3.eldanex.gui.datamasking.datamaskinggui.editor.SessionState;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingResult;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.HoverCanvas;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoableAction;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.fields.MaskingProcessor;
import app.eldanex.gui.NodeSelector;
import app.eldanex.gui.ClickableOwner;
import task.model.ManagedJob;
import t3.tasks.TaskRegistry;
import t3.jobs.gui.ExportToolbarBuilder;
import t3.jobs.gui.JobDialogBuilder;
import t3.task.feature.FeatureGate;
import t3.jobs.gui.Permission;
import t3.jobs.gui.TabContent;
import t3.jobs.gui.TaskPanel;
import t3.jobs.gui.SyncDispatcher;
import app.utils.ParentRefreshable;
import app.utils.TaskEditor;
import app.utils.Toolbar;
import app.utils.ResultBinder;
import t3.utils.convert.document.mode.CopyMode;
import t3.utils.convert.document.source.DocumentSourceConfig;
import t3.utils.convert.document.task.EditListener;
import app.utils.document.ArrayMode;
import t3.utils.export.ImportBatch;
import t3.utils.export.handling.ErrorHandling;
import t3.utils.export.handling.NullHandling;
import t3.utils.export.units.ImportUnit;
import t3.utils.swt.WidgetFactory2;
import t3.utils.swt.tabs.EditPanel;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionStore;
import app.utils.connman.Connection.ConnectionListener;
import app.utils.connman.Notifier;
import app.utils.connman.ConnectionManager;
import app.utils.connman.SessionKind;
import t3.utils.export.importer.ToolbarLabels;
import app.utils.gui.ActivationStrategy;
import t3.utils.gui.dialogs.MessageDialogs;
import app.utils.gui.EnumComboBox;
import app.utils.gui.TabCloseCheck;
import app.utils.SearchOptions;
import app.utils.Focusable;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;

/**
 * Tab content for a single-unit SQL import. It implements the tab, toolbar, persistence,
 * close-check and focus contracts so the surrounding window can host, save, restore and close it
 * like other editor tabs.
 */
public final class SqlImportTab extends EditPanel implements TabContent, ParentRefreshable, TaskEditor, Toolbar, t3.utils.tabs.Persistable, TabCloseCheck, Focusable {
	/**
	 * Vertical splitter with the scrollable settings area above the expanded output preview.
	 * createContents sets its weights to 70/30 after both children exist.
	 */
	protected t3.utils.swt.SplitComposite sourceSplitter;

	/**
	 * Wrapper around the closable tab item. markDirty appends the asterisk to this item's title,
	 * and the onSaved callback replaces the title with the job name.
	 */
	private t3.utils.swt.tabs.TabItemWrapper tabItemRef;
	private TaskPanel taskPanel;
	/**
	 * Set only by markDirty, cleared at the end of construction and on save. It is persisted under
	 * "unsavedChanges" and read by the task panel's dirtyState supplier and by onEvent.
	 */
	private boolean unsavedChanges; // if true show close prompt
	private Composite settingsComposite;
	private ScrolledComposite settingsScroller;
	private Composite sourceComposite;
	private t3.utils.export.widgets.ConnectionSelector sourceConnectionSelector;
	private t3.utils.export.widgets.TableSelector sourceTableSelector;
	/**
	 * Schema of the selected source table, with any saved field choices merged in. It is null
	 * until loadSchema succeeds, and while null refreshFieldList writes an empty field list.
	 */
	private TableSchema sqlFieldList;
	/**
	 * The only unit this tab edits: the first unit of importJob. Every widget change is written
	 * here, and createTask hands the result of its copy() to the job.
	 */
	final ImportUnit importUnit;
	/**
	 * Two named worker threads used for schema reads. The field table's dispose listener shuts the
	 * pool down, so its lifetime ends with the tab's widgets.
	 */
	private final ListeningExecutorService converterExecutor;
	// background conversion that produces the output preview
	private t3.utils.convert.document.task.ConversionTask conversionTask;
	// the open source SQL connection
	t3.veltavio.client.SqlClient sqlConnection;
	/**
	 * While true, markDirty neither sets unsavedChanges nor adds the asterisk, but it still calls
	 * updateActions. Callbacks that apply a restored connection or target raise it themselves and
	 * lower it again afterwards.
	 */
	private boolean suppressDirty; // don't mark dirty while setting up the tab
	/**
	 * Incremented once per loadSchema call. The schema callbacks compare their captured value
	 * against it and drop results from any request that has been superseded.
	 */
	private final AtomicInteger schemaRequestCounter = new AtomicInteger(0);
	final Map maskedFieldMap = new HashMap<>();
	private Table fieldTable;
	/**
	 * Checkbox viewer over fieldTable. Its input is a TableSchema, or null while a schema is
	 * loading or after the source is cleared.
	 */
	CheckboxTableViewer fieldViewer;

	t3.utils.export.widgets.PreviewPane previewPane;
	/**
	 * Null until a target is chosen or restored. connectionRemovedListener is registered on
	 * whichever connection is held here.
	 */
	app.utils.connman.Connection targetConnection; // target mongo connection
	/**
	 * Copies of the target database and collection used for navigator selection in
	 * refreshAncestors. clearTarget nulls them without touching the values stored in importUnit.
	 */
	private String targetDatabase;
	private String targetCollection;
	/**
	 * Clickable target display. Its mode switches between SELECT_TARGET and CHANGE_TARGET
	 * depending on whether a complete target is set.
	 */
	private ClickableOwner targetSelector;
	private t3.utils.export.ImportDescriptor targetChangeHandler;
	/**
	 * Held in a final field so that unregisterTargetListener removes the same instance that
	 * registerTargetListener added.
	 */
	private final ConnectionListener connectionRemovedListener = c -> clearTarget(); // remove target info on disconnect
	Label maskingSummaryLabel;
	/**
	 * Most recently opened masking editor. startMasking asks it for a selected sample, and uses
	 * defaults when no editor has been opened.
	 */
	private SessionState maskingEditor;
	private Composite previewComposite;
	private ImportBatch importJob;

	private final static String tabName = "SqlImportTab";

	/**
	 * Public entry point for a new tab aimed at a given target. It runs the private builder and
	 * then finishCreation, so callers should use this factory rather than the constructor.
	 */
	public static SqlImportTab createWithTarget(Composite parent, t3.utils.swt.tabs.ClosableTab item, app.utils.connman.Connection mongoConn, String targetDb, String targetCol) {
		SqlImportTab tab = buildWithTarget(parent, item, mongoConn, targetDb, targetCol);
		tab.finishCreation();
		return tab;
	}

	public static SqlImportTab createForJob(Composite parent, t3.utils.swt.tabs.ClosableTab item, ImportBatch importJob, task.model.SqlImportJob job) {
		SqlImportTab tab = buildForJob(parent, item, importJob, job);
		tab.finishCreation();
		return tab;
	}

	/**
	 * Creates a fresh unit whose target spec takes the connection's id, or null when there is no
	 * connection, with OVERWRITE_EXISTING as the starting insertion mode. The unit is wrapped in a
	 * one-element batch and the tab is titled "SQL Import". register is true, so the constructor
	 * connects to the target when an id is present.
	 */
	private static SqlImportTab buildWithTarget(Composite parent, t3.utils.swt.tabs.ClosableTab item, app.utils.connman.Connection mongoConn, String targetDb, String targetCol) {
		ImportUnit importUnit = new ImportUnit();
		importUnit.setTarget(new t3.utils.export.units.TargetSpec(mongoConn != null ? mongoConn.getId() : null,
		                                                          targetDb, targetCol, t3.utils.export.InsertionMode.OVERWRITE_EXISTING));

		ImportBatch importJob = new ImportBatch(Collections.singletonList(importUnit));
		item.setText("SQL Import");

		return new SqlImportTab(parent, item, importJob, (task.model.SqlImportJob) null, true);
	}

	// Creates a tab from an existing SqlImportJob.
	private static SqlImportTab buildForJob(Composite parent, t3.utils.swt.tabs.ClosableTab item, ImportBatch importJob, task.model.SqlImportJob job) {
		// Passes register as true, so the saved target connection is reopened by connectById
		// inside the constructor.
		return new SqlImportTab(parent, item, importJob, job, true);
	}

	/**
	 * @param parent
	 * @param item
	 * @param importJob either obtained from an existing import job or newly created
	 * @param job
	 * @param register
	 */
	private SqlImportTab(Composite parent, t3.utils.swt.tabs.ClosableTab item, ImportBatch importJob, task.model.SqlImportJob job, boolean register) {
		// Construction order matters here. suppressDirty is raised before anything else, the
		// widgets are built before the source connection is restored because setConnection uses
		// sourceConnectionSelector, and the flags are reset only at the end.
		super(parent, SWT.NONE, null);
		this.suppressDirty = true;
		this.importJob = importJob;
		// assume for now there is only one unit
		this.importUnit = this.importJob.getUnits().get(0);
		setTargetConnectionId(importUnit.getTargetConnectionId());
		this.tabItemRef = new t3.utils.swt.tabs.TabItemWrapper(item);
		// The lambda reads the taskPanel field when a selection event fires, not at registration
		// time. That is why it can be registered here, before createContents assigns taskPanel.
		item.onSelectionChanged((oldSelection, newSelection) -> taskPanel.setShell(newSelection.getTabFolder().getShell()));

		// Fixed pool of two threads named "SqlToMongoDocumentConverter", decorated so that submit
		// returns listenable futures that ResultBinder can attach callbacks to.
		converterExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2, app.utils.ThreadFactories.named("SqlToMongoDocumentConverter")));
		createContents(job);
		// Non-quiet mode, so a saved SQL connection id that is no longer in the connection store
		// produces a warning dialog.
		restoreSqlConnection(false); // restore the source SQL connection saved in the unit
		UUID targetConn = importUnit.getTargetConnectionId();
		// Only fresh or job-based tabs pass register as true. Restored tabs pass false and
		// reconnect through connectFromState instead, which avoids connecting twice.
		if (register && targetConn != null) {
			connectById(targetConn,
			  (mongoConn) -> {
				  // setTarget would call markDirty, so applying the saved target is wrapped in
				  // suppressDirty to keep the reopened tab clean.
				  suppressDirty = true;
				  setTarget(mongoConn, importUnit.getTargetDatabase(), importUnit.getTargetCollection());
				  suppressDirty = false;
			  },
			  "target"); // descriptor name
		}

		// Shows the initial masked-field count and then subscribes to the masking unit, so that
		// later masking edits arrive through onSourceChanged.
		updateMaskingSummary(importUnit.getTarget().getMaskingUnit().getMaskingSettings());
		bindMaskingUnit(importUnit.getTarget().getMaskingUnit());
		// Ensures a newly built tab starts clean even if construction steps touched the dirty
		// state. The restoring constructor overwrites this afterwards with the saved value.
		unsavedChanges = false;
		this.suppressDirty = false;
	}

	/**
	 * This constructor is used to restore a tab from a saved state
	 *
	 * @param state
	 * @param params
	 */
	SqlImportTab(ImportBatchState state, t3.utils.tabs.ComponentParams params) {
		// Rebuilds the single unit from the map saved under "importUnit" and looks up the job by
		// the saved "taskId" and "taskName", which may yield null. register is false, so the
		// target is connected below through connectFromState.
		this(
				(Composite) params.get("parent"),
				(t3.utils.swt.tabs.ClosableTab) params.get("tabItem"),
				new ImportBatch(Collections.singletonList(ImportUnit.fromMap((Map) state.get("importUnit")))),
				(task.model.SqlImportJob) TaskRegistry.getInstance().find((UUID) state.get("taskId"),
				                                                         (String) state.get("taskName")),
				false
		    );
		// Keeps the batch id from the saved state so the restored batch keeps its identity.
		// Without a saved id, a random one is assigned.
		if (state.get("importJobId") != null) {
			importJob.setId((UUID) state.get("importJobId"));
		} else {
			importJob.setId(UUID.randomUUID());
		}

		markRestored();
		connectFromState(state,
		  mongoConn -> {
			  suppressDirty = true;
			  setTarget(mongoConn, importUnit.getTargetDatabase(), importUnit.getTargetCollection());
			  suppressDirty = false;
		  },
		  "target");
		// Brings back the dirty flag saved by putUnsaved, overriding the false set at the end of
		// the delegated constructor.
		restoreUnsaved(state);
		refreshMaskingSummary();
		// Update the job editor map in the application window
		ManagedJob job = TaskRegistry.getInstance().find((UUID) state.get("taskId"), (String) state.get("taskName"));
		if (job != null) {
			DataTabManager.getInstance().registerTab(this, job.getId());
		}
		// Quiet mode, so a missing source connection does not raise a dialog while tabs are being
		// restored.
		runWhenReady(() -> restoreSqlConnection(true));
	}

	@Override
	public boolean supportsCopy() {
		return false;
	}

	@Override
	public boolean supportsPaste() {
		return false;
	}

	/**
	 * @param quiet If in quiet mode, notifications on no connections are not displayed.
	 */
	private void restoreSqlConnection(boolean quiet) {
		app.eldanex.gui.AppWindow appWindow = app.eldanex.gui.AppWindow.getInstance();
		UUID sqlConnId = importUnit.getSqlConnectionId();
		if (sqlConnId == null) {
			return;
		}
		if (!ConnectionStore.getInstance().contains(sqlConnId)) {
			if (!quiet) {// show notification only when not in quiet mode
				MessageDialogs.showWarning(app.eldanex.gui.AppWindow.getShell(),
				                                          t3.utils.export.importer.ConnectionMessages.notFoundMessage("source SQL"),
				                                          t3.utils.export.importer.ConnectionMessages.missingSavedMessage(
						                                          "source SQL"));
			}
		} else {
			appWindow.openConnection(sqlConnId,
			                  connection -> t3.utils.swt.SwtUtils.asyncExec(SqlImportTab.this, () -> {
				                  suppressDirty = true;
				                  setConnection(connection);
				                  if (importUnit.getSourceTable() != null) {
					                  // false keeps the saved masking settings instead of applying
					                  // defaults as a fresh table choice would.
					                  loadSchema(false);
				                  }
				                  suppressDirty = false;
			                  }),
			                  e -> t3.utils.swt.SwtUtils.asyncExec(SqlImportTab.this, () -> {
				                  MessageDialogs.showWarning(app.eldanex.gui.AppWindow.getShell(),
				                                                            t3.utils.export.importer.ConnectionMessages.openFailedMessage(
						                                                            "source SQL"),
				                                                            t3.utils.export.importer.ConnectionMessages.reopenFailedMessage(
						                                                            "source SQL"));
			                  }));
		}
	}

	/**
	 * Serves as the task panel's task factory and is also used by runImport. It makes the result
	 * of importUnit.copy() the batch's only unit, optionally flags the batch as background, and
	 * wraps the batch config in a new SqlImportJob with the given name.
	 */
	private task.model.SqlImportJob createTask(String jobName, boolean background) {
		importJob.setUnits(Collections.singletonList(importUnit.copy()));

		if (background) {
			importJob.markBackground();
		}

		return new task.model.SqlImportJob(jobName, importJob.toConfig());
	}

	@Override
	public void markChanged() {
		markDirty();
	}

	/**
	 * The dirty flag controls the save button state and the presence of the close prompt.
	 */
	final void markDirty() {
		if (isDisposed()) {
			return; // ignore events during dispose
		}
		// Only the first transition from clean to dirty changes the title. For example, a tab
		// titled "Orders" becomes "Orders*" once, and the endsWith check stops a second asterisk
		// if the title already has one.
		if (!unsavedChanges && !this.suppressDirty) {
			unsavedChanges = true;
			// add an asterisk to the title
			t3.utils.swt.tabs.ClosableTab item = this.tabItemRef.getTabItem();
			String text = item.getText();
			if (!text.endsWith("*")) {
				item.setText(text + "*");
			}
		}
		// Runs on every call, even while dirty marking is suppressed, so toolbar and button states
		// still follow the latest settings.
		updateActions();
	}

	private void createContents(task.model.SqlImportJob job) {
		setLayout(t3.utils.swt.GridLayoutBuilder.create()
		                            .build());
		setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                              .grab(true, true)
		                              .build());

		// Task panel
		UUID tabId = job != null ? job.getId() : null;
		String jobName = job != null ? job.getName() : null;
		UUID jobId = job != null ? job.getJobId() : null;
		taskPanel = new JobDialogBuilder()
				.taskId(tabId)
				.taskName(jobName)
				.jobId(jobId)
				.feature(FeatureGate.SQL_IMPORT)
				.summary(() -> importUnit.getSummaryEntries(targetConnection).stream().map(sf -> sf.description).collect(Collectors.toList()))
				.shell(this.getShell())
				.taskFactory(this::createTask)
				.onSaved(job1 -> {
					// After a save, the tab title is replaced with the job name, which also drops
					// the asterisk, and the flag is cleared. The tab is then registered under the
					// saved job's id.
					t3.utils.swt.tabs.ClosableTab wrapper = tabItemRef.getTabItem();
					if (!wrapper.isDisposed()) {
						wrapper.setText(job1.getName());
					}
					unsavedChanges = false;
					DataTabManager.getInstance().registerTab(this, job1.getId());
					updateActions();
				})
				.onRun(() -> {
					// Running needs job-execution permission and the SQL import feature, and each
					// check stops the run on failure. A target that is set but disconnected is
					// reopened first, and the import then starts from the connect callback. A null
					// target runs directly.
					if (!t3.jobs.gui.PermissionCheck.check(getShell(),
					                                        1,
					                                        Permission.JOB_EXECUTION)) {
						return;
					}
					if (!app.utils.FeatureAccess.check(this.getShell(),
					                                         app.utils.Feature.SQL_IMPORT)) {
						return;
					}
					if (targetConnection != null && !targetConnection.isConnected()) {
						connectById(importUnit.getTargetConnectionId(),
						  (Connection connection) -> { // consumer connection callback
							  this.suppressDirty = true;
							  setTarget(connection, importUnit.getTargetDatabase(), importUnit.getTargetCollection());
							  this.suppressDirty = false;
							  runImport(taskPanel.getTaskName());
						  },
						  "target");
					} else {
						runImport(taskPanel.getTaskName());
					}
				})
				.dirtyState(() -> unsavedChanges)
				.closeHandler(this::confirmClose)
				.tabItem(tabItemRef)
				.build();

		// Header row holding the export toolbar, which is built against taskPanel, so the task
		// panel must exist before this point.
		Composite mainToolbarContainer = new Composite(this, SWT.NONE);
		mainToolbarContainer.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                                   .grab(true, false)
		                                                   .build());
		mainToolbarContainer.setLayout(t3.utils.swt.GridLayoutBuilder.swtDefaults()
		                                                 .margins(8, 5)
		                                                 .build());

		new ExportToolbarBuilder()
				.defaults()
				.title(ToolbarLabels.forSource("SQL"))
				.create(mainToolbarContainer, SWT.NONE, taskPanel);

		t3.utils.swt.SwtUtils.addSeparator(this);

		/* The splitter holds the settings area above the preview area. */
		this.sourceSplitter = new t3.utils.swt.SplitComposite(this, SWT.VERTICAL);
		sourceSplitter.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                             .grab(true, true)
		                                             .build());

		// Only vertical scrolling is enabled. The 600-pixel height hint sizes the settings pane
		// before the splitter weights are applied.
		this.settingsScroller = new ScrolledComposite(sourceSplitter, SWT.V_SCROLL);
		settingsScroller.setLayout(t3.utils.swt.GridLayoutBuilder.fillDefaults()
		                                                .extendedMargins(0, 0, 0, 0)
		                                                .spacing(0, 0)
		                                                .margins(0, 0)
		                                                .build());
		settingsScroller.setLayoutData(t3.utils.swt.GridDataBuilder.swtDefaults()
		                                               .grab(true, false)
		                                               .align(SWT.FILL, 128)
		                                               .hint(sourceSplitter.getSashWidth(), //width hint
		                                                   600) // height hint
		                                               .build());

		settingsScroller.setExpandHorizontal(true);
		settingsScroller.setExpandVertical(true);

		// settingsBuffer is the scroller's content, and settingsComposite inside it stacks the
		// sections with 8 pixels of vertical spacing between them.
		Composite settingsBuffer = new Composite(settingsScroller, SWT.NONE);
		settingsBuffer.setLayout(t3.utils.swt.GridLayoutBuilder.swtDefaults()
		                                                .margins(8, 8)
		                                                .numColumns(2)
		                                                .build());
		settingsBuffer.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                                .grab(true, false)
		                                                .build());

		this.settingsComposite = new Composite(settingsBuffer, SWT.NONE);
		settingsComposite.setLayout(t3.utils.swt.GridLayoutBuilder.create()
		                                                .spacing(0, 8)
		                                                .build());
		settingsComposite.setLayoutData(t3.utils.swt.GridDataBuilder.swtDefaults()
		                                                .grab(true, false)
		                                                .align(SWT.FILL, 128)
		                                                .build());

		settingsScroller.setContent(settingsBuffer);
		// Each resize recomputes the minimum scroll size, so the vertical scrollbar tracks the
		// settings height at the current width.
		settingsScroller.addListener(SWT.Resize, e -> updateScrollerSize());

		Composite topButtonContainer = new Composite(settingsComposite, SWT.NONE);
		topButtonContainer.setLayout(t3.utils.swt.GridLayoutBuilder.swtDefaults()
		                                                    .margins(8, 8)
		                                                    .numColumns(2)
		                                                    .build());
		topButtonContainer.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                                    .grab(true, false)
		                                                    .build());


		// Source and target sit side by side in a two-column row. Options, field table and masking
		// follow in settingsComposite, separated by horizontal lines.
		this.buildSourcePanel(topButtonContainer);
		this.buildTargetPanel(topButtonContainer);
		t3.utils.swt.SwtUtils.addSeparator(settingsComposite);

		this.buildOptionsPanel(settingsComposite);
		t3.utils.swt.SwtUtils.addSeparator(settingsComposite);

		this.buildFieldTable(settingsComposite);
		t3.utils.swt.SwtUtils.addSeparator(settingsComposite);

		this.buildMaskingPanel(settingsComposite);

		// Two preview widgets are created: the expanded pane inside the splitter, and a collapsed
		// header bar that is a direct child of the tab.
		buildPreviewArea(sourceSplitter);
		this.buildPreviewPanel(this);

		// Set the initial size of the scroller
		t3.utils.swt.SwtUtils.asyncExec(this, this::updateScrollerSize);


		// by default, both the settings and the preview area are shown
		hidePreview();

		// Initialize editor state if loading from previous state.
		if (this.importUnit.getFields() != null) {
			// Fields saved in the unit are shown before any schema read, so a restored tab shows
			// its previous choices immediately.
			this.fieldViewer.setInput(ColumnSchemaFactory.fromFields(
					this.importUnit.getFields()));
		}

		// restore the table schema if it was saved with the state
		if (sqlConnection != null && !(Strings.isNullOrEmpty(this.importUnit.getSourceCatalog())
		    && Strings.isNullOrEmpty(this.importUnit.getSourceSchema())) && !Strings.isNullOrEmpty(this.importUnit.getSourceTable())
				) {
			// Loads the schema only when a connection is open, a table is named, and a catalog or
			// schema is named, which matches the assertions at the top of loadSchema.
			loadSchema(false);
		}

		sourceSplitter.setWeights(new int[]{70, 30});
	}

	/**
	 * Sets the scroller's minimum size to fit the settings composite.
	 */
	public void updateScrollerSize() {
		// Minimum width equals the current client width, so content never scrolls sideways.
		// Minimum height is the settings height plus 20 pixels, so a 540-pixel settings area
		// scrolls once the visible area is shorter than 560 pixels.
		final int width = settingsScroller.getClientArea().width;
		settingsScroller.setMinSize(width, settingsComposite.getSize().y + 20);
	}

	protected void showPreview() {
		// Maximizes the settings scroller in the splitter and gives the collapsed header its
		// natural height. layout(true, true) is needed because the header's layout data changed.
		this.sourceSplitter.setMaximizedControl(settingsScroller);
		((org.eclipse.swt.layout.GridData) previewComposite.getLayoutData()).heightHint = SWT.DEFAULT;
		previewComposite.setVisible(true);
		layout(true, true);
	}

	protected void hidePreview() {
		// Clears the maximized child so both splitter panes show, and collapses the header bar to
		// zero height before hiding it.
		this.sourceSplitter.setMaximizedControl(null);
		((org.eclipse.swt.layout.GridData) previewComposite.getLayoutData()).heightHint = 0;
		previewComposite.setVisible(false);
		layout(true, true);
	}

	/**
	 * Builds the collapsed preview header placed below the splitter: a bordered bar with a label
	 * and a collapse-up button. Mouse listeners are attached to the composite, the bar and the
	 * label.
	 */
	private void buildPreviewPanel(Composite parent) {

		previewComposite = new Composite(parent, SWT.NONE);
		previewComposite.setLayout(t3.utils.swt.GridLayoutBuilder.create()
		                                                .extendedMargins(8, 8, 0, 8)
		                                                .build());
		previewComposite.setLayoutData(t3.utils.swt.GridDataBuilder.swtDefaults()
		                                                .grab(true, false)
		                                                .align(SWT.FILL, SWT.CENTER)
		                                                .build());
		previewComposite.addMouseListener(new PreviewToggleListener(this));

		Composite labelBar = new Composite(previewComposite, SWT.BORDER);
		labelBar.setLayout(t3.utils.swt.GridLayoutBuilder.create()
		                                        .numColumns(2)
		                                        .build());
		labelBar.setLayoutData(t3.utils.swt.GridDataBuilder.swtDefaults()
		                                          .grab(true, false)
		                                          .align(SWT.FILL, SWT.CENTER)
		                                          .build());
		labelBar.addMouseListener(new PreviewHeaderListener(this));

		// set the label
		Label previewLabel = new Label(labelBar, SWT.NONE);
		previewLabel.setText("Output preview");
		previewLabel.setLayoutData(
				t3.utils.swt.GridDataBuilder.swtDefaults()
				                .align(SWT.CENTER, SWT.CENTER)
				                .grab(true, false)
				                .build());
		previewLabel.addMouseListener(new CollectionInfo(this));

		ToolBar toolBar = (ToolBar) WidgetFactory2.FLAT_TOOLBAR.create
				(labelBar);
		ToolItem minimize = new ToolItem(toolBar, SWT.PUSH);
		minimize.setImage(t3.utils.gui.icons.IconRegistry.get(
				t3.utils.gui.icons.IconKey.CollapseUp));
		minimize.addSelectionListener(new ParentView(this));

	}

	/**
	 * Runs the import with the current settings under the given task name.
	 */
	private void runImport(String taskName) {
		// Builds a foreground task only to obtain its batch, which holds the result of
		// importUnit.copy(). The batch's units are passed through TargetComparator.checkTargets
		// with the shell before the application window runs the batch.
		ImportBatch job = createTask(taskName, false).getImportBatch();
		task.model.TargetComparator.checkTargets(getShell(), job.getUnits());
		app.eldanex.gui.AppWindow.getInstance().runImportJob(job, false);

	}

	/**
	 * Masking section with a bold heading, a summary label and a toolbar button that opens the
	 * masking editor. The label keeps its initial text unless updateMaskingSummary runs while
	 * masking is enabled.
	 */
	private void buildMaskingPanel(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                            .grab(true, false)
		                                            .build());
		container.setLayout(t3.utils.swt.GridLayoutBuilder.swtDefaults()
		                                          .margins(8, 8)
		                                          .build());

		Label maskLabel = new Label(container, SWT.NONE);
		maskLabel.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                            .grab(false, false)
		                                            .build());
		maskLabel.setText("Data masking");
		maskLabel.setFont(
				JFaceResources.getFontRegistry()
				              .getBold(JFaceResources.DEFAULT_FONT));

		Composite summaryComposite = new Composite(container, SWT.NONE);
		summaryComposite.setLayout(t3.utils.swt.GridLayoutBuilder.fillDefaults()
		                                                .build());
		summaryComposite.setLayoutData(t3.utils.swt.GridDataBuilder.swtDefaults()
		                                                  .grab(true, false)
		                                                  .build());

		maskingSummaryLabel = new Label(summaryComposite, SWT.NONE);
		maskingSummaryLabel.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                                      .grab(true, false)
		                                                      .build());
		maskingSummaryLabel.setText("There are currently no masked fields");

		ToolBar toolbar = (ToolBar) WidgetFactory2.TOOLBAR.create(summaryComposite);
		toolbar.setLayout(t3.utils.swt.GridLayoutBuilder.swtDefaults()
		                                        .margins(0, 0)
		                                        .spacing(10, 5)
		                                        .build());
		toolbar.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                          .grab(true, false)
		                                          .build());

		ToolItem editMasking = new MaskingToolItem(this, toolbar, SWT.PUSH, container);
		editMasking.setImage(t3.utils.gui.icons.IconRegistry.get(
				t3.utils.gui.icons.IconKey.DataMasking));
		editMasking.setText("Open field masking editor");
		editMasking.addSelectionListener(new MaskingEditorOpener(this));
		editMasking.setEnabled(true);
	}

	final void openMaskingEditor() {
		// A missing masking unit only logs a warning. When no masking settings exist yet, a
		// preview conversion is started first. Each call then creates a new editor and keeps it in
		// maskingEditor, so later conversions can use its selected sample.
		TabState maskingUnit = importUnit.getTarget().getMaskingUnit();
		if (maskingUnit == null) {
			Logger.warn("data masking unit is null");
			return;
		}
		UndoableAction current = maskingUnit.getMaskingSettings();
		if (current == null) {
			startMasking();
		}

		maskingEditor = new SessionState(getShell(), maskingUnit);
		maskingEditor.open();
	}

	private void updateMaskingSummary(UndoableAction action) {
		if (task.model.TargetComparator.isMaskingEnabled()) {
			// A null action counts as zero masked fields. When masking is disabled the label is
			// left untouched.
			int i = action == null ? 0 : action.getMaskedFieldCount();
			task.model.TargetComparator.showMaskedFieldCount(maskingSummaryLabel, i);
		}
	}

	final void refreshFieldList() {
		// Rebuilds the unit's field list from the current schema, keeping rows for which
		// EditorFactory.isIncluded holds and wrapping each in a MaskedFieldEntry. For example,
		// five columns with two unchecked give three entries. A preview conversion follows only
		// while a source connection is open.
		List<MaskedFieldEntry> fieldList;
		if (sqlFieldList == null) {
			fieldList = Collections.emptyList();
		} else {
			fieldList = sqlFieldList.getFields()
			                                .stream()
			                                .filter(EditorFactory::isIncluded)
			                                .map(f -> new MaskedFieldEntry(this, f))
			                                .collect(Collectors.toList());
		}
		importUnit.setFields(fieldList);

		if (sqlConnection != null) // only attempt conversion if a connection is open
		{
			startMasking();
		}
	}

	/**
	 * Run the conversion in the background and display the result
	 */
	private void startMasking() {
		// Cancels the previous conversion so that a superseded run does not keep working.
		if (conversionTask != null) {
			conversionTask.cancel();
		}
		// assemble source information
		DocumentSourceConfig docSourceConfig = new DocumentSourceConfig(
				sqlConnection,
				importUnit.getSourceCatalog(),
				importUnit.getSourceSchema(),
				importUnit.getSourceTable(),
				importUnit.getFields(),
				importUnit.getOptions(),
				10);
		CopyMode mode = new CopyMode();

		// Masked fields apply only when masking is enabled and settings exist. Otherwise the
		// conversion runs with an empty masked-field list.
		UndoableAction action = importUnit.getTarget().getMaskingUnit().getMaskingSettings();
		List maskedFields = new ArrayList<>();
		if (task.model.TargetComparator.isMaskingEnabled() && action != null) {
			maskedFields = action.getMaskedFields();
		}

		List finalMaskedFields = maskedFields;
		HoverCanvas activeCanvas = HoverCanvas.create(mode, finalMaskedFields, new MaskingProcessor());

		// Uses the sample selected in the masking editor when there is one, and defaults
		// otherwise, including when no editor was ever opened.
		if (maskingEditor != null) {
			maskingEditor.getSelectedSample().ifPresentOrElse(activeCanvas::useSample, activeCanvas::useDefaults);
		} else {
			activeCanvas.useDefaults();
		}
		MaskingResult returnPair = activeCanvas.build();
		// The generator reads from the source config and applies the built masking result. The
		// conversion task sends its output to a ResultsPanel2 bound to this tab and the same copy
		// mode.
		EditListener documentGeneratorFactory = new EditListener(docSourceConfig, returnPair);
		// create the conversion task
		conversionTask = new t3.utils.convert.document.task.ConversionTask(new ResultsPanel2(this, mode));

		documentGeneratorFactory.setTask(conversionTask);
		// kick off the generation
		CompletableFuture.runAsync(documentGeneratorFactory);
	}

	/**
	 * Two-column grid of labels and selectors for the source connection and table. The connection
	 * selector starts with sqlConnection's settings selected, or empty when there is no
	 * connection.
	 */
	private void buildSourcePanel(Composite parentSash) {
		sourceComposite = new Composite(parentSash, SWT.NONE);
		sourceComposite.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                                 .grab(true, false)
		                                                 .build());
		sourceComposite.setLayout(t3.utils.swt.GridLayoutBuilder.swtDefaults()
		                                               .numColumns(2)
		                                               .build());

		Label sourceLabel = new Label(sourceComposite, SWT.NONE);
		sourceLabel.setFont(JFaceResources.getFontRegistry()
		                                          .getBold(JFaceResources.DEFAULT_FONT));
		sourceLabel.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                              .grab(true, false)
		                                              .span(2, 1)
		                                              .build());
		sourceLabel.setText("SQL Source");

		Label connectionLabel = new Label(sourceComposite, SWT.NONE);
		connectionLabel.setText("Source SQL connection:");
		connectionLabel.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                                 .align(1, SWT.CENTER)
		                                                 .build());

		sourceConnectionSelector = new t3.utils.export.widgets.ConnectionSelector(
				sourceComposite, new SourceConnectionListener(this));
		sourceConnectionSelector.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                                         .grab(true, true)
		                                                         .align(1, SWT.CENTER)
		                                                         .build());
		if (sqlConnection != null) {
			sourceConnectionSelector.select(sqlConnection.getSettings());
		} else {
			sourceConnectionSelector.clearSelection();
		}

		Label tableLabel = new Label(sourceComposite, SWT.NONE);
		tableLabel.setText("Source Table:");
		tableLabel.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                            .align(1, SWT.CENTER)
		                                            .build());

		sourceTableSelector = new t3.utils.export.widgets.TableSelector(
				sourceComposite,
				new TreeEditor(this));
	}

	final void setSourceSelection(String connectionId, String database,
	                              String table) {
		// Stores the three values as the unit's catalog, schema and table. Saved field edits are
		// dropped only when the table name changes, so choosing the same table again keeps them.
		// The schema is then reloaded with masking defaults applied.
		String oldTable = importUnit.getSourceTable();
		importUnit.setSourceCatalog(connectionId);
		importUnit.setSourceSchema(database);
		importUnit.setSourceTable(table);

		if (!Objects.equals(oldTable, table)) {// Clear the field selection only if the table changed.
			importUnit.setFields(null);
		}
		reloadSchema();
	}

	/**
	 * Reset the widgets on the import panel.
	 * This clears the table selection, but leaves the connection selection intact.
	 */
	final void clearSource() {
		// The unit is cleared before the widgets so that anything the widgets trigger sees no
		// source. The preview pane is emptied as well.
		importUnit.setSourceCatalog(null);
		importUnit.setSourceSchema(null);
		importUnit.setSourceTable(null);
		importUnit.setFields(null);
		sourceTableSelector.clearSelection();
		fieldViewer.setInput(null);
		previewPane.clear();
		markDirty();
		updateActions();
	}

	private void reloadSchema() {
		// true means a successful read also resets the masking unit to its defaults, which suits a
		// newly chosen table.
		loadSchema(true);
	}

	private void loadSchema(boolean getDefaultFields) {
		// A table name plus a catalog or a schema are required, but these asserts only run when
		// assertions are enabled.
		assert !(Strings.isNullOrEmpty(importUnit.getSourceCatalog()) &&
		         Strings.isNullOrEmpty(importUnit.getSourceSchema()));
		assert !Strings.isNullOrEmpty(importUnit.getSourceTable());
		if (sourceTableSelector.isDisposed()) {
			return; // may be run against a disposed selector
		}
		// Keeps the table selector in sync with the unit, which matters when the load comes from
		// restored state rather than a user pick.
		sourceTableSelector.setSelection(importUnit.getSourceCatalog(),
		                      importUnit.getSourceSchema(),
		                      importUnit.getSourceTable());
		// Clears the table while the read runs so stale columns are not shown.
		fieldViewer.setInput(null);

		// For example, if request 3 is still running when request 4 starts, the counter reads 4
		// when request 3 returns, so its result or error is dropped.
		int reqId = this.schemaRequestCounter.incrementAndGet();

		ResultBinder.bind(
				this.converterExecutor.submit(
				() -> app.veltavio.SqlSchemaReader.create(
						this.sqlConnection,
						this.importUnit.getSourceCatalog(), this.importUnit.getSourceSchema(), this.importUnit.getSourceTable()
				                                         ).readSchema()),
				schema -> { // success
					// Runs on a worker thread. Only the newest request may touch the widgets, and
					// it does so through asyncExec on the field table.
					if (schemaRequestCounter.get() != reqId) {
						return; // superseded by a newer request
					}
					t3.utils.swt.SwtUtils.asyncExec(getSourceTable(), () -> {
						if (importUnit.getFields() == null) {// no saved fields, use the schema alone
							sqlFieldList = TableSchema.fromSchema(schema);
						} else {
							// Merges the saved field choices into the freshly read schema.
							sqlFieldList = TableSchema.withFields(schema,
							                                      importUnit.getFields());
						}
						fieldViewer.setInput(sqlFieldList);
						// Writes the new field list into the unit and starts a preview conversion.
						refreshFieldList();
						if (getDefaultFields) {
							// initialize the default masking settings
							importUnit.getTarget().getMaskingUnit().applyDefaults();
						}
						updateActions(); // schema changed
					});
				},
				e -> { // failure
					if (schemaRequestCounter.get() != reqId) {
						return; // superseded by a newer request
					}
					// Cancellation and interruption are ignored silently. Any other error clears
					// the table and shows an error dialog on the UI thread.
					if (!(e instanceof CancellationException) && !(e instanceof InterruptedException)) {
						t3.utils.swt.SwtUtils.asyncExec(getSourceTable(),
						                                            () -> {
							                                            fieldViewer.setInput(null);
							                                            MessageDialogs.showErrorWithThrowable(
									                                            getShell(),
									                                            "SQL Table Schema",
									                                            "Error reading schema",
									                                            e);
						                                            });
					}
				}
		                      );
	}

	final void restoreLastConnection() {
		// Asks the application for the last SQL connection used for the SQL_IMPORT session kind. A
		// null result leaves the current state unchanged.
		t3.veltavio.client.SqlClient connection = app.eldanex.gui.AppWindow.getInstance().getMongoApp().openLastSqlConnection(SessionKind.SQL_IMPORT);
		if (connection != null) {
			setConnection(connection);
		}
	}

	final void resetSource() {
		// Closes and forgets the open connection before clearing the selector, the saved
		// connection id and the table selection, so nothing still refers to the old connection.
		closeConnection();
		sourceConnectionSelector.clearSelection();
		importUnit.setSqlConnectionId(null);
		clearSource();
	}

	private void closeConnection() {
		// A failure to close is only logged. The field is nulled in either case, so repeated calls
		// do nothing.
		if (this.sqlConnection != null) {
			try {
				sqlConnection.close();
			} catch (Exception e) {
				Logger.warn(e);
			}
			sqlConnection = null;
		}
	}

	private void setConnection(t3.veltavio.client.SqlClient sqlConnection) {
		this.sqlConnection = sqlConnection;
		// Records the connection id in the unit so that it is saved and restored with the tab.
		// Relaying out lets the selector resize to its new text. markDirty has no effect while a
		// restore has suppressDirty raised.
		importUnit.setSqlConnectionId(sqlConnection.getSettings().getId());

		sourceConnectionSelector.select(sqlConnection.getSettings());
		sourceComposite.layout(true, true);
		markDirty();
	}

	/**
	 * Sets up the widgets for the target collection
	 *
	 * @param topButtonContainer the {@code Composite} holding the target widgets
	 */
	private void buildTargetPanel(Composite topButtonContainer) {
		// Target section built around a ClickableOwner with three callbacks: one supplies the
		// displayed text, one opens the target dialog, and one accepts tabs passed to the owner's
		// third callback.
		Composite targetContainer = new Composite(topButtonContainer, SWT.NONE);
		targetContainer.setLayout(t3.utils.swt.GridLayoutBuilder.swtDefaults()
		                                                   .build());
		targetContainer.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                                 .grab(true, false)
		                                                 .build());

		Label targetLabel = new Label(targetContainer, SWT.NONE);
		targetLabel.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                             .grab(true, false)
		                                             .build());
		targetLabel.setText("Target Collection");
		targetLabel.setFont(
				JFaceResources.getFontRegistry()
				              .getBold(JFaceResources.DEFAULT_FONT));

		this.targetChangeHandler = new TargetChangeHandler(this);

		// initially create the selector depending on the presence of a connection
		this.targetSelector = new ClickableOwner(
				targetContainer,
				targetConnection != null &&
				(ConnectionManager.getInstance().findConnection(targetConnection.getId()) != null)
				? CopyMenuHelper.CHANGE_TARGET : CopyMenuHelper.SELECT_TARGET,
				() -> {//Part supplier callback
					// The text shows "connection > database > collection" only when all three are
					// known. Any missing part shows the placeholder instead.
					String db = importUnit.getTargetDatabase(), coll = importUnit.getTargetCollection();
					if (targetConnection != null && db != null && coll != null) {
						StyledString s = new StyledString(targetConnection.getConfig().getName());
						s.append(" > ");
						s.append(StyledLabels.database(targetConnection, db));
						s.append(" > ");
						s.append(StyledLabels.collection(targetConnection, db, coll));
						return s;
					} else {
						return new StyledString("No target collection selected");
					}

				},
				() -> {//Selection listener callback
					// Opens the target dialog preset to the current target. Cancelling changes
					// nothing. On OK the chosen connection is resolved by id and applied through
					// setTarget, which also updates the selector mode.
					UUID connId = this.targetConnection == null ? null :
					              this.targetConnection.getId();
					t3.utils.export.dialogs.target.TargetSelectionDialog dlg =
							new t3.utils.export.dialogs.target.TargetSelectionDialog(
									this.getShell(),
									null,
									new t3.utils.export.destination.TargetInfo(connId,
									                                            importUnit.getTargetDatabase(),
									                                            importUnit.getTargetCollection()),
									t3.utils.export.dialogs.target.DialogMode.TARGET);

					dlg.setDialogTitle("Import target");
					if (dlg.open() != Window.OK) {
						return;
					}

					t3.utils.export.destination.TargetResult tgtResult =
							dlg.getSelection();
					Connection mc = app.eldanex.gui.AppWindow.getInstance().getMongoApp().resolveConnection(tgtResult.getConnectionId(), false);
					setTarget(mc, tgtResult.getDatabase(), tgtResult.getCollection());
					this.targetSelector.setMode(CopyMenuHelper.CHANGE_TARGET);
				},
				targetTabs -> {
					// Only a single tab is accepted, and it must be a CollectionTarget. Any other
					// single tab shows a warning and the target is left unchanged.
					if (targetTabs.size() != 1) {
						return;
					}
					ConnectionTab selectedTab = (ConnectionTab) targetTabs.get(0);
					if (selectedTab instanceof CollectionTarget) {
						CollectionTarget settings = (CollectionTarget) selectedTab;
						setTarget(
								settings.getConnection(),
								settings.getDatabaseName(),
								selectedTab.getName());
					} else {
						MessageDialogs
								.showWarning(getShell(), "Invalid Import Target",
								                               "Selected target must be a collection node");

					}
				}
		);
		// The descriptor is attached after the current event finishes, once the selector is fully
		// created.
		t3.utils.swt.SwtUtils.asyncExec(this.targetSelector, () -> this.targetSelector.setDescriptor(this.targetChangeHandler));
	}

	/**
	 * Three-part grid: a heading spanning all columns, a column for insertion mode and null
	 * handling, a spacer, a column for error handling and array mode, and a column for the
	 * checkbox.
	 */
	private void buildOptionsPanel(
			Composite settingsComposite) {
		Composite parent = new Composite(settingsComposite, SWT.NONE);
		parent.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                         .grab(true, false)
		                                         .build());
		parent.setLayout(t3.utils.swt.GridLayoutBuilder.swtDefaults()
		                                       .numColumns(3)
		                                       .margins(8, 8)
		                                       .equalWidth(false)
		                                       .build());

		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                        .align(1, 4)
		                                        .span(3, 1)
		                                        .grab(true, false)
		                                        .build());
		label.setText("SQL Options");
		label.setFont(
				JFaceResources.getFontRegistry()
				              .getBold(JFaceResources.DEFAULT_FONT));

		// First column

		Composite firstColumnContainer = new Composite(parent, SWT.NONE);// groups labels and combos
		firstColumnContainer.setLayout(t3.utils.swt.GridLayoutBuilder.fillDefaults()
		                                                     .numColumns(3)
		                                                     .margins(0, 0)
		                                                     .build());


		Label tabLabel = new Label(firstColumnContainer, SWT.NONE);
		tabLabel.setText("Insertion mode:");

		EnumComboBox<t3.utils.export.InsertionMode> insertionModeCombo = EnumComboBox.create(
				firstColumnContainer, t3.utils.export.InsertionMode.class, this.importUnit.getInsertionMode(),
				mode -> mode.toLongDescription()
		                                             );
		insertionModeCombo.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                   .grab(false, false)
		                                   .build());
		// Insertion mode only marks the tab dirty, while the null, error and array combos also
		// rerun refreshFieldList and so refresh the preview.
		insertionModeCombo.onChange(mode -> {
			importUnit.getTarget().setInsertionMode(mode);
			markDirty();
		});

		// Hidden help icon with empty text that fills the third cell of the row, keeping the
		// three-cell label, combo and icon grid aligned.
		t3.utils.swt.SwtUtils.addHelpIcon(firstColumnContainer, "").setVisible(false);

		Label nullHandlingLabel = new Label(firstColumnContainer, SWT.NONE);
		nullHandlingLabel.setText("SQL null values:");

		EnumComboBox<NullHandling> nullHandling = EnumComboBox.create(firstColumnContainer,
		                                                                                     NullHandling.class,
		                                                                                     this.importUnit.getOptions().getNullHandling(),
				nh -> nh.getUserFriendlyDescription()
		                                                                                    );
		nullHandling.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                                  .grab(false, false)
		                                                  .build());
		nullHandling.onChange(value -> {
			importUnit.getOptions().setNullHandling(value);
			refreshFieldList();
			markDirty();
		});
		t3.utils.swt.SwtUtils.addHelpIcon(firstColumnContainer, "How to handle SQL NULL values");

		// second column

		t3.utils.swt.SwtUtils.addSpacer(parent);

		Composite secondColumnContainer = new Composite(parent, SWT.NONE);// groups labels and combos
		secondColumnContainer.setLayout(t3.utils.swt.GridLayoutBuilder.fillDefaults()
		                                                      .numColumns(3)
		                                                      .margins(0, 0)
		                                                      .build());


		Label onErrorLabel = new Label(secondColumnContainer, SWT.NONE);
		onErrorLabel.setText("On error:");

		EnumComboBox<ErrorHandling> onError = EnumComboBox.create(secondColumnContainer,
		                                                                                 ErrorHandling.class,
		                                                                                 this.importUnit.getOptions().getErrorHandling(),
				eh -> eh.getUserFriendlyDescription()
		                                                                                );
		onError.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                         .grab(false, false)
		                                         .build());
		onError.onChange(value -> {
			importUnit.getOptions().setErrorHandling(value);
			refreshFieldList();
			markDirty();
		});
		t3.utils.swt.SwtUtils.addHelpIcon(secondColumnContainer, "How to handle errors on data import");

		Label createArraysLabel = new Label(secondColumnContainer, SWT.NONE);
		createArraysLabel.setText("Array creation:");

		EnumComboBox<ArrayMode> createArrays = EnumComboBox.create(secondColumnContainer,
		                                                                              ArrayMode.class,
		                                                                              this.importUnit.getOptions().getArrayMode(),
				sm -> sm.getUserFriendlyDescription()
		                                                                             );
		createArrays.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                                 .grab(false, false)
		                                                 .build());
		createArrays.onChange(value -> {
			importUnit.getOptions().setArrayMode(value);
			refreshFieldList();
			markDirty();
		});

		t3.utils.swt.SwtUtils.addHelpIcon(secondColumnContainer, ArrayMode.getHelpText());

		// Third Column - Checkboxes
		Composite bottomButtonContainer = new Composite(parent, SWT.NONE);
		bottomButtonContainer.setLayout(t3.utils.swt.GridLayoutBuilder.fillDefaults()
		                                                       .margins(0, 0)
		                                                       .numColumns(3)
		                                                       .equalWidth(false)
		                                                       .build());
		bottomButtonContainer.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                                       .grab(false, false)
		                                                       .build());

		Button allowSubpathsBtn = new Button(bottomButtonContainer, SWT.CHECK);
		allowSubpathsBtn.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults().align(1, SWT.TOP).build());
		allowSubpathsBtn.setLayoutData(
				t3.utils.swt.GridDataBuilder.swtDefaults()
				                .grab(false, false)
				                .span(2, 1)
				                .build());
		allowSubpathsBtn.setText("Enable embedded document creation");
		allowSubpathsBtn.setSelection(importUnit.getOptions().isEmbeddedDocumentsEnabled());
		allowSubpathsBtn.addSelectionListener(new AllowSubDocsListener(this, allowSubpathsBtn));
		setWidgetName(allowSubpathsBtn, "allowSubDocsBtn");
		t3.utils.swt.SwtUtils.addHelpIcon(bottomButtonContainer,
		                                           "Merge fields with names in the dot notation into embedded documents:\n" +
		                                           "\n" +
		                                           "e.g. name.first, name.last --> name: {first: \"..\", last:\"..\"}");

	}

	/**
	 * Set the target to be used by the tab.
	 *
	 * @param mc         the connection
	 * @param database   the database selected on the connection
	 * @param collection the collection selected in the database
	 */
	private void setTarget(Connection mc, String database, String collection) {
		// A read-only connection is rejected with a warning and nothing changes. Otherwise the
		// listener is removed from the old connection before the field is replaced, so the old
		// connection stops calling clearTarget.
		if (null != mc && mc.getConfig().isReadOnly()) {
			Notifier.showReadOnlyWarning(getShell(), "SQL Import");
			return;
		}
		unregisterTargetListener(); // remove any registered listener

		// A null connection leaves the stored connection id as it was, while the database and
		// collection are still overwritten.
		if(mc != null) {
			importUnit.getTarget().setConnectionId(mc.getId());
		}
		importUnit.getTarget().setDatabase(database);
		importUnit.getTarget().setCollection(collection);

		this.targetConnection = mc;
		this.targetDatabase = database;
		this.targetCollection = collection;
		bindConnection(this.targetConnection);

		registerTargetListener(); // register listener on new target

		t3.utils.swt.SwtUtils.asyncExec(this.targetSelector, () -> this.targetSelector.setDescriptor(this.targetChangeHandler));

		t3.utils.swt.SwtUtils.asyncExec(this.targetSelector,
		                                            () -> {
			                                            this.targetSelector.setDescriptor(this.targetChangeHandler);
			                                            this.targetSelector.getParent().layout();
		                                            });
		// Marks dirty and notifies target listeners. The selector returns to SELECT_TARGET
		// whenever the connection, database or collection is missing.
		markDirty();
		targetChanged();
		if (this.targetConnection == null || database == null || collection == null) {
			this.targetSelector.setMode(CopyMenuHelper.SELECT_TARGET);
		} else {
			this.targetSelector.setMode(CopyMenuHelper.CHANGE_TARGET);
		}
	}

	private void registerTargetListener() {
		// Both methods skip a null connection, so they can be called before any target is set.
		if (this.targetConnection != null && this.connectionRemovedListener != null) {
			this.targetConnection.addListener(this.connectionRemovedListener);
		}
	}

	private void unregisterTargetListener() {
		if (this.targetConnection != null && this.connectionRemovedListener != null) {
			this.targetConnection.removeListener(this.connectionRemovedListener);
		}
	}

	/**
	 * Removes the target database and collection when the connection is disconnected.
	 * Unregisters the connection listener
	 */
	private void clearTarget() {
		// Only the navigation copies are nulled. The target stored in importUnit stays, so it is
		// still saved and reused.
		unregisterTargetListener();
		this.targetDatabase = null;
		this.targetCollection = null;
	}

	/**
	 * Sets up the field selector table which allows the field name to be edited, types to be defined,
	 * and fields to be included or excluded.
	 *
	 * @param parent the creating composite
	 */
	private void buildFieldTable(Composite parent) {
		Composite tableWrapper = new Composite(parent, SWT.NONE);
		tableWrapper.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                               .grab(true, false)
		                                               .minSize(SWT.DEFAULT, 175)
		                                               .build());
		tableWrapper.setLayout(t3.utils.swt.GridLayoutBuilder.swtDefaults()
		                                             .margins(8, 8)
		                                             .build());

		Label tableLabel = new Label(tableWrapper, SWT.NONE);
		tableLabel.setText("Import options");
		tableLabel.setFont(
				JFaceResources.getFontRegistry()
				              .getBold(JFaceResources.DEFAULT_FONT));
		tableLabel.setLayoutData(
				t3.utils.swt.GridDataBuilder.fillDefaults()
				                .align(4, 4)
				                .grab(true, false)
				                .build());

		Composite inner = new Composite(tableWrapper, SWT.NONE);
		inner.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                       .grab(true, true)
		                                       .build());

		this.fieldTable = (Table) WidgetFactory2.CHECKBOX_TABLE.create(inner);

		TableColumn sqlColumn = new TableColumn(this.fieldTable, SWT.NONE);
		sqlColumn.setText("Column name");

		TableColumn sqlTypeColumn = new TableColumn(this.fieldTable, SWT.NONE);
		sqlTypeColumn.setText("SQL type");

		TableColumn mongoColumn = new TableColumn(this.fieldTable, SWT.NONE);
		mongoColumn.setText("Field name");

		TableColumn mongoTypeColumn = new TableColumn(this.fieldTable, SWT.NONE);
		mongoTypeColumn.setText("Mongo type");

		TableColumnLayout tableLayout = new TableColumnLayout();
		tableLayout.setColumnData(sqlColumn, new ColumnWeightData(30));
		tableLayout.setColumnData(sqlTypeColumn, new ColumnWeightData(15));
		tableLayout.setColumnData(mongoColumn, new ColumnWeightData(30));
		tableLayout.setColumnData(mongoTypeColumn, new ColumnWeightData(15));

		this.fieldViewer = new CheckboxTableViewer(this.fieldTable);
		this.fieldViewer.setContentProvider(new FieldContentProvider());
		this.fieldViewer.setCheckStateProvider(new CheckStateProvider(this));

		// Prevent checkbox toggle on non selectable rows
		this.fieldViewer.getTable()
		                .addListener(SWT.Selection, event -> {
			                // First guard: vetoes a checkbox click on a row that is not selectable
			                // before the viewer toggles it.
			                if (event.detail == SWT.CHECK) {
				                EditorFactory field =
						                (EditorFactory) event.item.getData();
				                if (!field.isSelectable()) {
					                event.doit = false;
				                }
			                }
		                });

		// This listener reverts the check state of non selectable rows and
		// applies the user's check state to the field rows.
		this.fieldViewer.addCheckStateListener(event -> {
			EditorFactory field =
					(EditorFactory) event.getElement();
			// Second guard: if a non-selectable row's state changed anyway, it is flipped back.
			// For FieldRow elements the new state becomes the row's included flag, and the field
			// list and preview are rebuilt.
			if (!field.isSelectable()) {
				event.getCheckable()
				     .setChecked(event.getElement(),
				                 !event.getChecked());
			}
			if (event.getElement() instanceof FieldRow) {
				FieldRow row =
						(FieldRow) event.getElement();
				row.setIncluded(event.getChecked());
				refreshFieldList();
				markDirty();
			}
		});

		ColumnViewerToolTipSupport.enableFor(this.fieldViewer, ToolTip.NO_RECREATE);

		TableViewerColumn col = new TableViewerColumn(
				this.fieldViewer, sqlColumn);
		col.setLabelProvider(new NameLabelProvider());

		col = new TableViewerColumn(this.fieldViewer,
		                            sqlTypeColumn);
		col.setLabelProvider(new SqlTypeLabelProvider());

		col = new TableViewerColumn(this.fieldViewer,
		                            mongoColumn);
		col.setLabelProvider(new FieldNameLabelProvider(this));
		col.setEditingSupport(new FieldNameEditingSupport(this
				, fieldViewer));

		col = new TableViewerColumn(this.fieldViewer,
		                            mongoTypeColumn);
		col.setLabelProvider(new MongoTypeLabelProvider());
		col.setEditingSupport(new MongoTypeEditingSupport(this,
		                                                  fieldViewer));

		inner.setLayout(tableLayout);

		// Cell editors can be activated from the keyboard, and Tab moves between editable cells,
		// including vertically.
		TableViewerEditor.create(this.fieldViewer, new ActivationStrategy(this.fieldViewer),
		                         ColumnViewerEditor.TABBING_VERTICAL
		                         | ColumnViewerEditor.KEYBOARD_ACTIVATION);

		// Every checkbox event also rebuilds the field list and updates actions, whatever the row
		// type.
		this.fieldTable.addListener(SWT.Selection, e -> {
			if (e.detail == SWT.CHECK) {
				refreshFieldList();
				updateActions();
			}
		});

		// Ties the executor's lifetime to the widgets, so no schema reads are accepted after the
		// tab is disposed.
		this.fieldTable.addDisposeListener(
				e -> this.converterExecutor.shutdown());
	}

	/**
	 * Builds the output preview area below the settings.
	 */
	private void buildPreviewArea(Composite sourceSplitter) {
		Composite outerPane = new Composite(sourceSplitter, SWT.NONE);
		outerPane.setLayout(t3.utils.swt.GridLayoutBuilder.create()
		                                         .extendedMargins(8, 8, 0, 8)
		                                         .build());
		outerPane.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                           .grab(true, false)
		                                           .align(SWT.FILL, SWT.CENTER)
		                                           .build());

		Composite sqlLabelBar = new Composite(outerPane, SWT.BORDER);
		sqlLabelBar.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                              .grab(true, true)
		                                              .build());
		sqlLabelBar.setLayout(t3.utils.swt.GridLayoutBuilder.create()
		                                            .build());

		Composite previewBarBuffer = new Composite(sqlLabelBar, SWT.NONE);
		previewBarBuffer.setLayout(t3.utils.swt.GridLayoutBuilder.create()
		                                                .numColumns(2)
		                                                .extendedMargins(0, 0, 0, 1)
		                                                .build());
		previewBarBuffer.setLayoutData(t3.utils.swt.GridDataBuilder.swtDefaults()
		                                                  .grab(true, false)
		                                                  .align(SWT.FILL, SWT.CENTER)
		                                                  .build());
		previewBarBuffer.addMouseListener(new TreeSectionBuilder(this));
		// Draws a border line on the header bar each time it is painted, using the flags passed to
		// drawBorders.
		previewBarBuffer.addPaintListener(e -> {
			t3.utils.swt.SwtUtils.drawBorders(e.gc, previewBarBuffer, false, true, false, false);
		});

		Label previewLabel = new Label(previewBarBuffer, SWT.NONE);
		previewLabel.setText("Output preview");
		previewLabel.setLayoutData(
				t3.utils.swt.GridDataBuilder.swtDefaults()
				                .align(SWT.CENTER, SWT.CENTER)
				                .grab(true, false)
				                .build());
		previewLabel.addMouseListener(new OutputPreviewListener(this));

		ToolBar toolBar = (ToolBar) WidgetFactory2.FLAT_TOOLBAR.create(previewBarBuffer);
		ToolItem maximize = new ToolItem(toolBar, SWT.PUSH);
		maximize.setImage(t3.utils.gui.icons.IconRegistry.get(t3.utils.gui.icons.IconKey.ExpandDown));
		maximize.addSelectionListener(new ExpandListener(this));

		// The output panel provided by the preview
		Composite editorBuffer = new Composite(sqlLabelBar, SWT.NONE);
		editorBuffer.setLayout(t3.utils.swt.GridLayoutBuilder.swtDefaults()
		                                              .build());
		editorBuffer.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                               .grab(true, true)
		                                               .build());

		this.previewPane = new t3.utils.export.widgets.PreviewPane(editorBuffer,
		                                                                       SWT.NONE);
		previewPane.setLayoutData(t3.utils.swt.GridDataBuilder.fillDefaults()
		                                                  .grab(true, true)
		                                                  .build());
	}

	@Override
	public void onSourceChanged(Object source) {
		t3.utils.swt.SwtUtils.runOnUiThread(() -> {
			markDirty();
			updateMaskingSummary(importUnit.getTarget().getMaskingUnit().getMaskingSettings());
		});
		startMasking();

	}

	/**
	 * Registers the tab as a listener of the masking unit until the tab is disposed.
	 */
	private void bindMaskingUnit(TabState mgc) {
		// Removed on dispose so the masking unit does not keep notifying a disposed tab.
		mgc.addListener(this);
		addDisposeListener(e -> mgc.removeListener(this));
	}

	@Override
	public TaskPanel getTaskPanel() {
		return taskPanel;
	}


	private Table getSourceTable() {
		return this.fieldTable;
	}

	@Override
	public void dispose() {
		// The connection is closed on a separate thread so the UI thread is not held up while
		// closing.
		new Thread(this::closeConnection).start();
		super.dispose();
	}

	@Override
	public void onEvent(SearchOptions request) {
		// Events are forwarded only while the tab has unsaved changes.
		if (this.unsavedChanges) {
			SyncDispatcher.dispatch(this, request, taskPanel);
		}
	}

	@Override
	public boolean confirmClose(boolean ignoreUnsaved) {
		// ignoreUnsaved skips the discard prompt. Either way, a confirmed close disposes the tab
		// item and returns true.
		if (ignoreUnsaved || confirmDiscard()) {
			this.tabItemRef.getTabItem().dispose();
			return true;
		}
		return false;
	}

	/**
	 * Collects everything needed to rebuild the tab. The restoring constructor reads "importUnit",
	 * "taskId", "taskName", "importJobId" and "unsavedChanges" back from it.
	 */
	public ImportBatchState buildState() {
		ImportBatchState state = new ImportBatchState();

		putBaseState(state);
		putImportUnit(state);
		putUnsaved(state);
		putTarget(state);
		putTaskName(state);
		putTaskId(state);
		putViewState(state);
		state.put("importJobId", importJob.getId());
		if (this.targetConnection != null) {
			state.put("targetConnectionId", targetConnection.getId());
		}
		return state;
	}

	private void putTarget(ImportBatchState state) {

		// Database and collection are written together or not at all.
		if (importUnit.getTargetDatabase() == null || importUnit.getTargetCollection() == null) {
			return;
		}
		state.put("targetDatabase", importUnit.getTargetDatabase());
		state.put("targetCollection", importUnit.getTargetCollection());
	}

	private void putImportUnit(ImportBatchState state) {
		// Map
		state.put("importUnit", importUnit.toMap());

	}

	private void putUnsaved(ImportBatchState state) {
		//unsaved changes
		state.put("unsavedChanges", unsavedChanges);
	}

	private void putTaskName(ImportBatchState state) {
		// Null name and id are not written, so a restored tab then looks up its task with null
		// keys.
		if (this.taskPanel.getTaskName() == null) {
			return;
		}
		state.put("taskName", taskPanel.getTaskName());
	}

	private void putTaskId(ImportBatchState state) {
		if (taskPanel.getTaskId() == null) {
			return;
		}
		state.put("taskId", taskPanel.getTaskId());
	}

	private void refreshMaskingSummary() {
		updateMaskingSummary(importUnit.getTarget().getMaskingUnit().getMaskingSettings());
	}

	private void restoreUnsaved(ImportBatchState state) {

		this.unsavedChanges = (Boolean) state.get(
				"unsavedChanges");
	}

	@Override
	public void refreshAncestors() {
		// Only acts when the tab is shown in the navigator. Selection uses the local target
		// copies, which are null after a disconnect.
		if (!isInNavigator()) {
			return;
		}
		NodeSelector.selectPathByConnection(app.eldanex.gui.AppWindow.getInstance(),
		                                        targetConnection,
		                                        targetDatabase,
		                                        targetCollection);
	}

	@Override
	public t3.utils.tabs.TabDescriptorBase saveState() {
		// Saving the tab produces the same ImportBatchState as buildState.
		return buildState();
	}
}
