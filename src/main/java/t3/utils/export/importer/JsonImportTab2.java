/*
 * Provides the SWT editor tab where a JSON import task is set up, saved, previewed and run. The
 * user picks a target connection and adds file or clipboard sources to a table. Each source
 * carries its own database, collection, insertion mode and masking state. The `tableEntries` list
 * is shared with the source table, and `buildImportTasks` turns it into one `JsonImportOperation`
 * per entry, in order; saving, running, validation and previews all start from that list.
 * Constructors and restore wrap their setup in the `restoring` flag so that setting the target
 * does not mark the tab dirty. Tab state is written to a `JsonImportTab` map by `saveState` and
 * read back by the restore constructor under the same keys.
 */
package t3.utils.export.importer;

import com.google.common.base.Strings;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.CopyMenuHelper;
import app.eldanex.gui.DataTabManager;
import app.eldanex.gui.NodeSelector;
import app.eldanex.gui.ClickableOwner;
import app.eldanex.gui.WindowHelper;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskerState;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingPipeline;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoableAction;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.providers.DefaultMaskingProvider;
import t3.eldanex.gui.datamasking.datamaskinggui.dialog.MaskingEditorDialog;
import task.model.JsonImportJob;
import task.model.ManagedJob;
import task.model.TargetComparator;
import t3.tasks.TaskRegistry;
import t3.tasks.editor.ExecutionType;
import t3.task.feature.FeatureGate;
import t3.tasks.editor.FreeImporterGate;
import t3.tasks.editor.TaskEditorSupport;
import t3.tasks.editor.TaskEditorSupportBuilder;
import t3.tasks.editor.TaskEditorView;
import t3.tasks.editor.TaskHeader;
import t3.tasks.editor.TaskHeaderBuilder;
import t3.tasks.editor.UnsavedTaskHandler;
import app.utils.AppRuntime;
import app.utils.CloseableEditor;
import app.utils.DataListener;
import app.utils.Feature;
import app.utils.FileFilters;
import app.utils.ParentRefreshable;
import app.utils.NamingRules;
import app.utils.SearchOptions;
import app.utils.TaskEditor;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.Connection.ConnectionListener;
import app.utils.connman.ConnectionWarnings;
import t3.utils.data.preview.input.DocumentSampleReader;
import t3.utils.data.preview.output.JsonOutput;
import t3.utils.data.preview.runner.PreviewCallback;
import t3.utils.data.preview.runner.PreviewRunner;
import t3.utils.export.ClipboardSource;
import t3.utils.export.FileSource;
import t3.utils.export.ImportDescriptor;
import t3.utils.export.ImportJob;
import t3.utils.export.InsertionMode;
import t3.utils.export.operations.ImportConfig;
import t3.utils.export.operations.ImportOperation;
import t3.utils.export.operations.JsonImportOperation;
import t3.utils.export.preview.OutputPreviewPanel;
import app.utils.gui.ModifiableComponent;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.swt.FileChooserDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SashPanel;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.ConnectionTabPanel;
import t3.utils.swt.tabs.TabItemRef;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ProjectNode;

/**
 * Most of the task lifecycle (name, id, validation, save, run, close) is delegated to the
 * `TaskEditorSupport` built in `initContents`, which calls back into this class.
 */
public final class JsonImportTab2 extends ConnectionTabPanel implements TaskEditorView, ParentRefreshable, TaskEditor,
	CloseableEditor, Persistable, ModifiableComponent, DataListener {

	private static final String TAB_NAME = "JSONImportTab";

	/**
	 * Collapsible strip below the sash; `showPreview` and `hidePreview` toggle it through its
	 * `GridData` height hint and visibility.
	 */
	protected Composite outputPanel;
	protected SashPanel sashForm;
	/**
	 * Holds the target selector, validate checkbox, source toolbar and source table; it is the top
	 * child of the sash and the control that `showPreview` maximizes.
	 */
	protected Composite previewPanel;

	/**
	 * Tab text updates and disposal go through this holder rather than a direct tab reference.
	 */
	private TabItemRef tabItemHolder;

	/**
	 * Set only by `markDirty` outside restore, cleared on save and at the end of construction, and
	 * persisted by `saveUnsavedFlag`.
	 */
	private boolean unsavedChanges;

	private TaskEditorSupport importDialog;

	// import sources shown in the source table
	private List tableEntries;
	/**
	 * Constructed with the same list instance as `tableEntries`, so every add or remove on that
	 * list must be followed by `refresh()`.
	 */
	JsonImportTable sourceTable;

	/**
	 * Copied into every operation built by `buildImportTasks`; after a restore it is re-read from
	 * the checkbox.
	 */
	boolean validateJson = false;

	Connection targetConnection;
	/**
	 * Saved target id; used for new entries and by `buildImportTasks` whenever `targetConnection`
	 * is still null, for example before a restored tab has reconnected.
	 */
	private UUID targetConnectionId;
	private String defaultDatabase;
	/**
	 * When non-empty, these replace the database and collection names derived from file paths, and
	 * they become the names of clipboard entries.
	 */
	String defaultCollection;
	/**
	 * While true, `markDirty` neither sets `unsavedChanges` nor adds the star, but it still
	 * updates actions.
	 */
	private boolean restoring = false;

	OutputPreviewPanel outputPreview;

	private MaskingEditorDialog maskingDialog;
	/**
	 * `updatePreview` uses the dialog's masking config only when the previewed entry is this same
	 * instance.
	 */
	private JsonImportEntry maskingDialogEntry;

	private ClickableOwner targetSelector;
	private ImportDescriptor targetListener;

	/**
	 * Kept as one instance so that exactly the listener added to a target can later be removed
	 * from it; on close it detaches itself.
	 */
	private final ConnectionListener connectionListener = conn -> onConnectionClosed();
	/**
	 * At most one preview runner is recorded per entry; a new preview replaces the entry's
	 * previous runner, and removal looks it up to cancel it.
	 */
	private final Map<JsonImportEntry, PreviewRunner> runningTasks = new ConcurrentHashMap<>();

	Button validateButton;

	/**
	 * Holds the id and settings of the job; `buildTask` and `restoreSources` overwrite its
	 * operations with freshly built ones.
	 */
	private ImportJob importJob;

	/**
	 * Every other constructor chains here; the empty `ImportJob` is replaced when an existing job
	 * is edited.
	 */
	private JsonImportTab2(Composite parent, ClosableTab tabItem, Connection connection) {
		super(parent, SWT.NONE, connection);
		tabItemHolder = new TabItemRef(tabItem);
		importJob = new ImportJob(Collections.emptyList());
	}

	/**
	 * Create a new tab for creating a JSON import task.
	 *
	 * @param parent Parent to attach to
	 * @param tabItem TabItem that holds this editor
	 * @param connection Connection to import to
	 * @param db Database to import to
	 * @param collection Collection to import to
	 * @return the new task
	 */
	public static JsonImportTab2 createWithTarget(Composite parent, ClosableTab tabItem, Connection connection, String db, String collection) {
		// Construction and `finishCreation` are separate steps; both factories call
		// `finishCreation` right after the constructor returns.
		final JsonImportTab2 task = new JsonImportTab2(parent, tabItem, null, connection, db, collection);
		task.finishCreation();
		return task;
	}

	private JsonImportTab2(Composite parent, ClosableTab tabItem, JsonImportJob task,
		Connection connection, String db, String collection) {
		this(parent, tabItem, connection);
		// Kept true around `initContents` and `setTarget`, so `setTarget`'s `markDirty` call does
		// not star a brand-new tab.
		restoring = true;
		// Must exist before `initContents`, because `createSourceTable` hands this list to the
		// table.
		tableEntries = new ArrayList<>();
		initContents(task);
		defaultDatabase = db;
		defaultCollection = collection;
		// `connection` may be null; `setTarget` then skips the read-only check and leaves the tab
		// without a target.
		setTarget(connection);
		unsavedChanges = false;
		restoring = false;
	}

	/**
	 * Create a new tab for editing an existing JSON import task.
	 *
	 * @param parent Parent to attach to
	 * @param tabItem TabItem that holds this editor
	 * @param task Task for editing
	 * @param importOperations import job to edit
	 * @return the new task
	 */
	public static JsonImportTab2 createWithJob(Composite parent, ClosableTab tabItem, JsonImportJob task,
		ImportJob importOperations) {
		final JsonImportTab2 taskEditor = new JsonImportTab2(parent, tabItem, task, importOperations);
		taskEditor.finishCreation();
		return taskEditor;
	}

	/**
	 * @param parent Parent to attach to
	 * @param tabItem TabItem that holds this editor
	 * @param task Job for editing
	 * @param importOperations import job to edit
	 */
	private JsonImportTab2(Composite parent, ClosableTab tabItem, JsonImportJob task, ImportJob importOperations) {
		// Starts without a target; the connection is opened later from the saved operations.
		this(parent, tabItem, (Connection) null);
		importJob = importOperations;
		tableEntries = new ArrayList<>();
		// Only `JsonImportOperation` items become table entries; any other operation type is
		// skipped. Each entry takes its masking state from the operation's config.
		for (final ImportOperation item : (List<ImportOperation>) importOperations.getOperations()) {
			if (item instanceof JsonImportOperation) {
				JsonImportEntry entry = new JsonImportEntry(((JsonImportOperation) item).getSource(),
					item.getConfig().getDatabase(), item.getConfig().getCollection(), item.getConfig().getConnectionId(),
					item.getConfig().getInsertionMode()).withDataMasking(item.getConfig().getTabState());
				tableEntries.add(entry);
				// Lets masking edits on this source reach `onDataChanged`.
				attachMaskingListener(entry.getDataMasking());
			}
		}
		initContents(task);
		// The target is taken from the first operation's connection id alone. The callback may run
		// after this constructor returns, so it sets `restoring` itself to avoid marking the tab
		// dirty.
		if (!importOperations.getOperations().isEmpty()) {
			connect(((ImportOperation) importOperations.getOperations().get(0)).getConfig().getConnectionId(),
				(Consumer<Connection>) conn -> {
					restoring = true;
					setTarget(conn);
					restoring = false;
				}, "target");
		}
		// Cleared right away, before the asynchronous connect callback has run.
		unsavedChanges = false;
	}

	/**
	 * Restore the tab from a saved state.
	 *
	 * @param state Saved state
	 * @param parameters Instance-specific parameters
	 */
	@SuppressWarnings("unchecked")
	JsonImportTab2(JsonImportTab state, ComponentParams parameters) {
		// Delegates to the new-task constructor with no connection or default names, looking the
		// task up by its saved id and name. That constructor already builds the widgets and ends
		// with `restoring` false.
		this((Composite) parameters.get("parent"), (ClosableTab) parameters.get("tabItem"),
				(JsonImportJob) TaskRegistry.getInstance()
					.find(uuid(state.get("taskId")), (String) state.get("taskName")), null,
				null, null);
		// Set again because the delegated constructor reset it.
		restoring = true;
		prepareRestore();

		// Keeps the saved job id when there is one; otherwise the job gets a fresh random id.
		if (state.get("importJobId") != null) {
			importJob.setId(uuid(state.get("importJobId")));
		} else {
			importJob.setId(UUID.randomUUID());
		}
		restoreSources(state);
		targetConnectionId = uuid(state.get("targetConnectionId"));

		// The tab is registered under the job's id only when the job can still be found in the
		// registry.
		final ManagedJob job = TaskRegistry.getInstance()
			.find(uuid(state.get("taskId")), (String) state.get("taskName"));
		if (job != null) {
			DataTabManager.getInstance().registerTab(this, job.getId());
		}

		// The callback wraps `setTarget` in `restoring` because it may fire after this constructor
		// has finished.
		restoreConnection(state, (Consumer<Connection>) conn -> {
			restoring = true;
			setTarget(conn);
			restoring = false;
		}, "target");
		// Applies the saved dirty flag, replacing the false value set during construction.
		restoreUnsaved(state);

		// The checkbox is registered as control "checkJson" and is created in `initContents`; its
		// state is copied into `validateJson` here.
		if (validateButton != null) {
			validateJson = validateButton.getSelection();
		}

		restoring = false;
	}

	@Override
	public boolean isCancelable() {
		return false;
	}

	@Override
	public boolean hasUnsavedChanges() {
		return false;
	}

	@Override
	public void onChanged() {
		markDirty();
	}

	/**
	 * Mark this tab as being changed since it was last saved
	 */
	final void markDirty() {
		// Returns early when the tab item is disposed, so actions are not updated in that case.
		// The star is appended at most once, even if the text already ends with one.
		ClosableTab item = tabItemHolder.getTabItem();
		if (SwtUtils.isDisposed(item)) {
			return;
		}
		if (!unsavedChanges && !restoring) {
			unsavedChanges = true;
			final String text = item.getText();
			if (!text.endsWith("*")) {
				item.setText(text + "*");
			}
		}
		updateActions();
	}

	/**
	 * Validates the input and returns the result.
	 *
	 * @return the list of errors, possibly empty but never {@code null}
	 */
	private List collectValidationErrors() {
		// Serves as the validator of `importDialog`. It checks that a target is set and still
		// stored in the connection manager, that at least one source exists, and that each entry's
		// database, collection and namespace are valid. Per-entry messages are prefixed with the
		// source's `toString()`, as in "<source>: <problem>".
		final List list = new ArrayList<>();
		if (targetConnection == null) {
			list.add("No target connection selected");
		} else {
			// Looking the id up again catches a target whose saved configuration was deleted after
			// it was selected.
			final ConnectionConfig c = (ConnectionConfig) AppWindow.getInstance().getMongoApp().getConnectionManager().findConnection(targetConnection.getId());
			if (c == null) {
				list.add("The target connection set for this import operation is no longer saved in the connection manager."
					+ " Please select a valid MongoDB target connection.");
			}
		}

		if (tableEntries.isEmpty()) {
			list.add("No import sources selected");
		} else {
			for (JsonImportEntry tableEntry : (List<JsonImportEntry>) tableEntries) {
				for (final String p : NamingRules.validateDatabaseName(
					tableEntry.getDatabase(), "target")) {
					list.add(tableEntry.getSource().toString() + ": " + p);
				}
				for (final String p : NamingRules.validateCollectionName(
					tableEntry.getCollection(), "target")) {
					list.add(tableEntry.getSource().toString() + ": " + p);
				}
				// `getConnection()` is the base-class connection, which `setTarget` assigns
				// together with `targetConnection`.
				NamingRules.validateNamespace(
					getConnection(), tableEntry.getDatabase(), tableEntry.getCollection())
					.ifPresent(s -> list.add(tableEntry.getSource().toString() + ": " + s));
			}
		}
		return list;
	}

	/**
	 * Init, layout and fill contents of the panel.
	 *
	 * @param task job or null for a new one
	 */
	private void initContents(final JsonImportJob task) {
		// `importDialog` is built first because the header takes it. The `create*` calls then fill
		// `previewPanel` in grid order: target, validate option, toolbar, table.
		GridLayoutBuilder gridLayoutBuilder = GridLayoutBuilder.create();
		setLayout(gridLayoutBuilder.build());
		setLayoutData(GridDataBuilder.fill().grab(true, true).build());

		/* Import Dialog Builder*/
		final UUID taskId = task != null ? task.getId() : null;
		final String taskName = task != null ? task.getName() : null;
		final UUID projectId = task != null ? task.getProjectId() : null;

		// Wires this editor into the task support: validation via `collectValidationErrors`, task
		// creation via `buildTask`, and the save, run, dirty and close callbacks.
		importDialog = new TaskEditorSupportBuilder()
			.taskId(taskId)
			.taskName(taskName)
			.projectId(projectId)
			.feature(FeatureGate.JSON_IMPORT)
			.validator(this::collectValidationErrors)
			.shell(getShell())
			.taskFactory((BiFunction<String, Boolean, JsonImportJob>) this::buildTask)
			.onSaved((Consumer<JsonImportJob>) savedTask -> {

				/* onTaskSaved */

				final ClosableTab tab = tabItemHolder.getTabItem();
				if (SwtUtils.isAlive(tab)) {
					tab.setText(savedTask.getName());
				}
				unsavedChanges = false;

				DataTabManager.getInstance().registerTab(this, savedTask.getId());
				updateActions();
			})
			.onRun(() -> {
				// The operations are built here only so their count can be passed to `checkLimit`.
				// The feature prompt appears only when that check passes. A disconnected target is
				// reconnected first and the import runs inside the connect callback; with no
				// target, or a connected one, it runs immediately.
				final List list = buildImportTasks();
				if (FreeImporterGate.checkLimit(getShell(), list.size(), ExecutionType.JOB_EXECUTION)) {
					if (!AppRuntime
						.promptForFeature(getShell(), Feature.IMPORT_FROM_JSON)) {
						return;
					}
					if (targetConnection != null && !targetConnection.isConnected()) {
						connect(targetConnection.getId(), (Consumer<Connection>) conn -> {
							restoring = true;
							setTarget(conn);
							restoring = false;

							runImport(importDialog.getTaskName());
						}, "target");
					} else {
						runImport(importDialog.getTaskName());
					}
				}
			})
			.dirty(() -> unsavedChanges)
			.closeHandler((Function<Boolean, Boolean>) this::confirmClose)
			.tabItem(tabItemHolder)
			.build();

		/* Create Body of Editor */

		/* Header Panel */
		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayoutData(GridDataBuilder.fill().grab(true, false).build());
		composite.setLayout(GridLayoutBuilder.createCompact()
			.spacing(8, 5).build());

		// `ImportTaskActions` receives `buildImportTasks` so it can build operations on demand.
		TaskHeader header = new TaskHeaderBuilder()
			.standard()
			.actions(new ImportTaskActions(this, importDialog, this::buildImportTasks))
			.create(composite, SWT.NONE, importDialog);

		SwtUtils.addSeparator(this);

		Composite importSplitter = new Composite(this, SWT.NONE);
		importSplitter.setLayoutData(GridDataBuilder.fill().grab(true, true).build());
		importSplitter.setLayout(
			GridLayoutBuilder.create().margins(8, 8, 5, 8).build());
		// `previewPanel` is the first (top) child and the source panel is the second, so the
		// weights 70/30 apply in that order.
		sashForm = new SashPanel(importSplitter, SWT.VERTICAL);
		sashForm.setLayoutData(GridDataBuilder.fill().grab(true, true).build());

		previewPanel = new Composite(sashForm, SWT.NONE);
		final GridLayoutBuilder gl = GridLayoutBuilder.createCompact();
		previewPanel.setLayout(gl.build());

		/* Add Panels to Builder*/
		header.setFooterVisible(true);

		createTargetSection(previewPanel);
		createValidateOption(previewPanel);
		createSourceToolbar(previewPanel);
		createSourceTable(previewPanel);

		createSourcePanel(sashForm);

		sashForm.setWeights(new int[]{70, 30});
		sashForm.setSashWidth(SwtUtils.scale(8));

		// The output strip belongs to this composite, below the splitter. It must exist before
		// `hidePreview`, which reads its `GridData` and collapses it at once.
		createOutputPreview(this);
		hidePreview();
	}

	/**
	 * Run the configured import tasks as a job with the given task name.
	 *
	 * @param name task name
	 */
	private void runImport(String name) {
		// `prepare` receives these operations, and then `buildTask` rebuilds them into `importJob`
		// before the job is created and handed to the window.
		List tasks = buildImportTasks();

		TargetComparator.prepare(getShell(), tasks);
		AppWindow.getInstance().runImportJob(buildTask(name, false).createJob(), false);
	}

	/**
	 * Show the preview panel and bring it to top.
	 */
	protected void showPreview() {
		//give it 100%
		sashForm.setMaximizedControl(previewPanel);
		((GridData) outputPanel.getLayoutData()).heightHint = -1;
		// A height hint of -1 lets the strip take its computed size again; `layout(true, true)`
		// recomputes the whole widget tree.
		outputPanel.setVisible(true);
		layout(true, true);
	}

	/**
	 * Restore the sash form and hide the output panel by setting
	 * its height hint to 0.
	 */
	protected void hidePreview() {
		// Clearing the maximized control shows both sash children again; a height hint of 0
		// together with hiding the strip collapses it.
		sashForm.setMaximizedControl(null);
		((GridData) outputPanel.getLayoutData()).heightHint = 0;
		outputPanel.setVisible(false);
		layout(true, true);
	}


	/**
	 * Create controls for output preview.
	 * @param parent Parent Composite
	 */
	private void createOutputPreview(Composite parent) {
		// Builds a bordered header strip with the label and a collapse button; mouse listeners on
		// the panel, header and label react to clicks there.
		outputPanel = new Composite(parent, SWT.NONE);
		GridLayoutBuilder gridLayoutBuilder = GridLayoutBuilder.create();
		outputPanel.setLayout(gridLayoutBuilder.margins(8, 8, 0, 8).build());
		GridDataBuilder gridDataBuilder = GridDataBuilder.create();
		outputPanel.setLayoutData(gridDataBuilder.grab(true, false).align(4, 16777216).build());
		outputPanel.addMouseListener(new PageDoubleClickHandler(this));

		Composite composite = new Composite(outputPanel, SWT.BORDER);
		GridLayoutBuilder gridLayoutBuilder1 = GridLayoutBuilder.create();
		composite.setLayout(gridLayoutBuilder1.columns(2).build());
		GridDataBuilder gridDataBuilder1 = GridDataBuilder.create();
		composite.setLayoutData(gridDataBuilder1.grab(true, false).align(4, 16777216).build());
		composite.addMouseListener(new TargetDoubleClickAdapter(this));

		Label label = new Label(composite, SWT.NONE);
		label.setText("Output preview");
		GridDataBuilder gridDataBuilder2 = GridDataBuilder.create();
		label.setLayoutData(gridDataBuilder2.align(16777216, 16777216).grab(true, false).build());
		label.addMouseListener(new OutputLabelMouseListener(this));

		ToolBar toolBar2 = (ToolBar) WidgetFactory2.HEADER.create(composite);

		ToolItem t4 = new ToolItem(toolBar2, SWT.PUSH);
		t4.setImage(IconRegistry.get(IconKey.CollapseUp));
		t4.addSelectionListener(new CollapsePreviewListener(this));
	}

	/**
	 * Create the output preview panel inside the sash form.
	 *
	 * @param parent Parent Composite
	 */
	private void createSourcePanel(Composite parent) {
		// Builds the second sash child: a header with a label and an expand button, above the
		// `OutputPreviewPanel` that `updatePreview` fills.
		Composite composite3 = new Composite(parent, SWT.BORDER);
		GridLayoutBuilder gridLayoutBuilder2 = GridLayoutBuilder.create();
		composite3.setLayout(gridLayoutBuilder2.build());
		GridDataBuilder gridDataBuilder2 = GridDataBuilder.create();
		composite3.setLayoutData(gridDataBuilder2.grab(true, false).align(4, 16777216).build());

		//create output preview header
		Composite composite4 = new Composite(composite3, SWT.NONE);
		GridLayoutBuilder gridLayoutBuilder3 = GridLayoutBuilder.create();
		composite4.setLayout(gridLayoutBuilder3.columns(2).margins(0, 0, 0, 1).build());
		GridDataBuilder gridDataBuilder3 = GridDataBuilder.create();
		composite4.setLayoutData(gridDataBuilder3.grab(true, false).align(4, 16777216).build());
		composite4.addMouseListener(new PreviewHeaderMouseListener(this));
		// Draws one border edge of the header on each paint.
		composite4.addPaintListener(event -> SwtUtils.drawBorder(event.gc, composite4, false, true, false, false));

		Label label3 = new Label(composite4, SWT.NONE);
		label3.setText("Output preview");
		GridDataBuilder gridDataBuilder4 = GridDataBuilder.create();
		label3.setLayoutData(gridDataBuilder4.align(16777216, 16777216).grab(true, false).build());
		label3.addMouseListener(new TabDoubleClickAdapter(this));

		ToolBar toolBar3 = (ToolBar) WidgetFactory2.HEADER.create(composite4);

		ToolItem t7 = new ToolItem(toolBar3, SWT.PUSH);
		t7.setImage(IconRegistry.get(IconKey.ExpandDown));
		t7.addSelectionListener(new OpenSelectionListener(this));

		Composite composite5 = new Composite(composite3, SWT.NONE);
		GridLayoutBuilder gridLayoutBuilder4 = GridLayoutBuilder.createCompact();
		composite5.setLayout(gridLayoutBuilder4.build());
		GridDataBuilder gridDataBuilder5 = GridDataBuilder.fill();
		composite5.setLayoutData(gridDataBuilder5.grab(true, true).build());

		// `updatePreview` clears this panel or sets it to loading.
		outputPreview = new OutputPreviewPanel(composite5, SWT.NONE);
		outputPreview.setLayoutData(GridDataBuilder.fill().grab(true, true).build());
	}

	/**
	 * Create the target connection selector.
	 *
	 * @param parent Parent Composite
	 */
	private void createTargetSection(Composite parent) {
		Label label1 = new Label(parent, SWT.NONE);
		label1.setText("Target connection");
		label1.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		// `ClickableOwner` gets an initial mode, a label supplier, a click action that opens the
		// connection chooser, and a handler for node lists.
		targetListener = new ConnectionInfoSource(this);
		targetSelector = new ClickableOwner(
			parent,
			targetConnection == null && getConnection() == null
				? CopyMenuHelper.SELECT_TARGET : CopyMenuHelper.CHANGE_TARGET,
			() -> {
				// The label supplier also switches the selector to change mode once a target
				// exists.
				if (targetConnection != null) {
					targetSelector.setMode(CopyMenuHelper.CHANGE_TARGET);
					return new StyledString(targetConnection.getConfig().getDisplayName());
				} else {
					return new StyledString("Select target connection");
				}
			},
			() -> {
				final Connection conn = AppWindow.getInstance().getMongoApp().selectConnection(false);
				if (conn != null) {
					setTarget(conn);
				}
			},
			(Consumer<List>) nodes -> {
				// Only a list of exactly one node is handled. It is cast to `ConnectionTab` first,
				// and only a `ProjectNode` becomes the target; anything else shows a warning.
				if (nodes.size() != 1) {
					return;
				}
				final ConnectionTab node = (ConnectionTab) nodes.get(0);
				if (node instanceof ProjectNode) {
					setTarget(node.getConnection());
				} else {
					MessageDialogs.showWarning(
									getShell(),
									"Invalid Import Target",
									"Selected target must be a connection node");
				}
			}
		);
		// The descriptor is set only if the selector widget is not disposed.
		SwtUtils.runIfAlive(targetSelector, (Runnable) () -> targetSelector.setDescriptor(targetListener));
	}

	private void setTarget(final Connection connection) {
		// A read-only connection is refused with a warning, and the previous target stays in
		// place.
		if (null != connection && connection.getConfig().isReadOnly()) {
			ConnectionWarnings.showReadOnlyWarning(getShell(), "JSON Import");
			return;
		}

		// The listener is removed from the old target before the field changes, and is added to
		// the new one afterwards, so it is never left on a replaced connection.
		unregisterTargetListener();
		setConnection(connection);
		targetConnection = connection;
		refreshIfNotDisposed();
		registerTargetListener();
		SwtUtils.runIfAlive(targetSelector, (Runnable) () -> targetSelector.setDescriptor(targetListener));
		// During construction and restore this does not mark the tab dirty, because `restoring` is
		// true.
		markDirty();
	}

	private void registerTargetListener() {
		if (targetConnection != null && connectionListener != null) {
			targetConnection.addListener(connectionListener);
		}
	}

	private void unregisterTargetListener() {
		if (targetConnection != null && connectionListener != null) {
			targetConnection.removeListener(connectionListener);
		}
	}

	/**
	 * Create a checkbox that toggles JSON validation.
	 *
	 * @param parent Parent Composite
	 */
	private void createValidateOption(Composite parent) {
		Composite composite3 = new Composite(parent, SWT.NONE);
		GridDataBuilder gridDataBuilder1 = GridDataBuilder.fill();
		composite3.setLayoutData(gridDataBuilder1.build());
		GridLayoutBuilder gridLayoutBuilder2 = GridLayoutBuilder.createCompact();
		composite3.setLayout(gridLayoutBuilder2.columns(2).build());

		validateButton = new Button(composite3, SWT.CHECK);
		validateButton.setText("&Validate JSON before import");
		validateButton.addSelectionListener(new TooltipOwner(this));
		validateButton.setSelection(validateJson);

		// Registration under "checkJson" lets `saveControlStates` persist the checkbox, which the
		// restore constructor later reads back.
		registerControl(validateButton, "checkJson");

		final String tooltip = "Check if a file contains valid JSON data before importing. "
			+ "This will slow down the import as the file is scanned twice.\n\n"
			+ "Clipboard data will NOT be validated before import.";
		SwtUtils.addHelpHint(composite3, tooltip);
	}

	/**
	 * Create the sources toolbar, including title and
	 * add/remove/paste and masking buttons.
	 *
	 * @param parent Parent composite
	 */
	protected void createSourceToolbar(Composite parent) {
		SwtUtils.addSeparator(parent);

		Label sources = new Label(parent, SWT.NONE);
		sources.setLayoutData(GridDataBuilder.fill().grab(true, false).build());
		sources.setText("Select JSON sources to import:");
		sources.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

		ToolBar toolBar1 = (ToolBar) WidgetFactory2.SECTION.create(parent);

		ToolItem t1 = new ToolItem(toolBar1, SWT.PUSH);
		t1.setImage(IconRegistry.get(IconKey.Add));
		t1.setText("Add source");
		t1.setToolTipText("Add Source Files...");
		t1.addSelectionListener(new PageSelectionListener(this));

		ToolItem t2 = new ToolItem(toolBar1, SWT.PUSH);
		t2.setImage(IconRegistry.get(IconKey.Remove));
		t2.setText("Remove source");
		t2.setToolTipText("Remove Selected JSON Sources");
		t2.addSelectionListener(new RemoveSourceListener(this));

		SwtUtils.addToolSeparator(toolBar1);
		ToolItem pasteItem = new ToolItem(toolBar1, SWT.PUSH);
		pasteItem.setImage(IconRegistry.get(IconKey.Paste));
		pasteItem.setText("Paste from clipboard");
		pasteItem.setToolTipText("Get JSON from Clipboard");
		pasteItem.addSelectionListener(new PasteSourceListener(this));

		// The masking item is a `LicensedToolItem`, unlike the other three items.
		ToolItem masking = new LicensedToolItem(this, toolBar1, SWT.PUSH, toolBar1);
		masking.setImage(IconRegistry.get(IconKey.DataMasking));
		masking.setText("Open field masking editor");
		masking.addSelectionListener(new ReloadSelectListener(this));
		masking.setEnabled(true);
	}

	/**
	 * Open the masking editor dialog for the selected JSON source.
	 */
	final void openMaskingEditor() {
		// Requires exactly one selected source: none shows a warning, and several return silently.
		final List selected = sourceTable.getSelectedIndices();
		if (selected.size() == 0) {
			MessageDialogs.showWarning(
				getShell(), "JSON Import - Data Masking",
				"Please select a JSON source first");
			return;
		}

		// only a single selected source is supported
		if (selected.size() != 1) {
			return;
		}

		JsonImportEntry t = (JsonImportEntry) tableEntries.get((Integer) selected.get(0));
		final TabState sourceState = t.getDataMasking();
		// When the source has no masking action yet, a preview is run before the dialog opens.
		if (sourceState.getAction() == null) {
			updatePreview();
		}

		// Remembered so that later previews of this same entry use the dialog's masking config.
		maskingDialogEntry = t;
		maskingDialog = new MaskingEditorDialog(
			getShell(), sourceState
		);
		maskingDialog.open();
	}

	/**
	 * Create the TableViewer for displaying and editing source data.
	 *
	 * @param parent Parent composite
	 */
	protected void createSourceTable(Composite parent) {
		// The table gets the shared entry list, `markDirty` for edits, and `removeSource` as its
		// remove callback. Each selection change triggers a new preview.
		sourceTable = new JsonImportTable(
			parent, tableEntries, this::markDirty,
			this::removeSource);
		sourceTable.addFocusListener(new ShellFocusListener(this));
		sourceTable.setLayoutData(GridDataBuilder.fill().grab(true, true).build());
		sourceTable.addSelectionChangedListener(event -> updatePreview());
	}

	/**
	 * Update the output preview for the selected JSON source.
	 */
	private void updatePreview() {
		final List selected = sourceTable.getSelectedIndices();
		// Every entry is built so that the selected table index also indexes `tasks`;
		// `buildImportTasks` emits one operation per entry, in order.
		final List tasks = buildImportTasks();

		if (tasks.isEmpty()) {
			outputPreview.clear();
			return;
		}

		// the preview shows a single source only
		if (selected.size() != 1) {
			return;
		}

		final Integer idx = (Integer) selected.get(0);
		final JsonImportEntry entry = (JsonImportEntry) tableEntries.get(idx);
		final JsonImportOperation operation = (JsonImportOperation) tasks.get(idx);

		final DocumentSampleReader properties = new DocumentSampleReader(operation.getSource(), 10);
		final JsonOutput json = new JsonOutput();

		List maskers = new ArrayList<>();
		final UndoableAction action = operation
			.getConfig()
			.getTabState()
			.getAction();

		// Maskers come from the saved action only when masking is enabled; otherwise the pipeline
		// runs with an empty list.
		if (TargetComparator.isMaskingEnabled() && action != null) {
			maskers = action.getMaskers();
		}

		final MaskingPipeline masker = MaskingPipeline.create(
			json, maskers, new DefaultMaskingProvider());

		// The masking config from the dialog last opened for this source takes precedence. Without
		// one, default masking is applied.
		if (maskingDialog != null && maskingDialogEntry == entry) {
			maskingDialog.getMaskingConfig().ifPresentOrElse(
				masker::apply,
				masker::applyDefaults);
		} else {
			masker.applyDefaults();
		}

		final MaskerState maskerState = masker.getState();
		final PreviewRunner runner = new PreviewRunner(
				properties, maskerState);
		// Replaces any earlier runner stored for this entry.
		runningTasks.put(entry, runner);
		runner.setCallback(new PreviewCallback(new PreviewResultHandler(this, json, entry, idx)));

		// The panel shows loading before the runner is started asynchronously (on the common pool
		// with `runAsync`); `PreviewResultHandler` receives the output, the entry and its index.
		outputPreview.setLoading(true);
		CompletableFuture.runAsync(runner);
	}

	/**
	 * Open the file selector and add all selected files to the
	 * table.
	 */
	final void addSourceFiles() {
		WindowHelper.configureForImportExportTab(AppWindow.getInstance(), getShell());
		// Returns without changes when no file is chosen.
		List files = ((FileChooserDialog) new FileChooserDialog(getShell(), "Select Source File")
			.setFilters(FileFilters.JSON_FILES, FileFilters.JSON_ARCHIVES, FileFilters.ALL_FILES))
			.selectFiles();

		if (files.isEmpty()) {
			return;
		}
		// New entries are collected in this local list and appended to the shared field in one
		// step after the loop.
		List tableEntries = new ArrayList<>(files.size());
		for (File file : (List<File>) files) {
			Path path = file.toPath().normalize();
			// The database is the parent directory's name, and the collection is the file name
			// minus a trailing ".json". For example, "/data/shop/orders.json" has 3 names, giving
			// db "shop" and collection "orders". A path with 2 or fewer names gives an empty db,
			// and "orders.json.gz" keeps its full name.
			String db = path.getNameCount() > 2 ? path.getName(path.getNameCount() - 2).toString() : "";
			if (!Strings.isNullOrEmpty(defaultDatabase)) {
				db = defaultDatabase;
			}
			String collection = path.getName(path.getNameCount() - 1).toString();
			if (collection.endsWith(".json")) {
				collection = collection.substring(0, collection.length() - 5);
			}
			if (!Strings.isNullOrEmpty(defaultCollection)) {
				collection = defaultCollection;
			}
			// New entries use the saved target id and the overwrite insertion mode.
			final JsonImportEntry item = new JsonImportEntry(
				FileSource.fromPath(path), db, collection,
				targetConnectionId, InsertionMode.OVERWRITE_EXISTING);
			tableEntries.add(item);
			attachMaskingListener(item.getDataMasking());
		}

		this.tableEntries.addAll(tableEntries);
		sourceTable.refresh();
		markDirty();
	}

	/**
	 * Add source from clipboard.
	 */
	final void pasteFromClipboard() {
		WindowHelper.configureForImportExportTab(AppWindow.getInstance(), getShell());

		// Unless defaults are set, clipboard entries get empty names, which
		// `collectValidationErrors` then reports.
		final JsonImportEntry pastedItem = new JsonImportEntry(
			ClipboardSource.fromClipboard(getShell().getDisplay()),
			Strings.nullToEmpty(defaultDatabase),
			Strings.nullToEmpty(defaultCollection),
			targetConnectionId,
			InsertionMode.OVERWRITE_EXISTING);

		attachMaskingListener(pastedItem.getDataMasking());
		tableEntries.add(pastedItem);
		sourceTable.refresh();
		markDirty();
	}

	/**
	 * Remove selected source files from list.
	 */
	final void removeSource() {
		WindowHelper.configureForImportExportTab(AppWindow.getInstance(), getShell());
		final List selectedIndices = sourceTable.getSelectedIndices();

		if (!selectedIndices.isEmpty()) {
			//Ask if the selected sources should be deleted
			if (MessageDialogs.confirm(
				getShell(),
				"Remove JSON source",
				"This action will permanently delete the selected JSON sources.\n\nAre you sure you want to proceed?")) {
				// Only the runner of the first selected entry is looked up; it is cancelled if it
				// has started and is not done.
				final JsonImportEntry item = (JsonImportEntry) tableEntries.get((Integer) selectedIndices.get(0));
				final PreviewRunner runner = runningTasks.get(item);
				if (runner != null && runner.isStarted() && !runner.isDone()) {
					runner.cancel();
				}
				runningTasks.remove(item);
				// Indices are removed from highest to lowest so that earlier removals do not shift
				// later ones. For a selection of [1, 3], index 3 goes first, then 1. `intValue()`
				// makes the call `remove(int)` rather than `remove(Object)`.
				selectedIndices.sort(Collections.reverseOrder());
				selectedIndices.forEach((Consumer<Integer>) idx -> tableEntries.remove(idx.intValue()));
				sourceTable.refresh();
				markDirty();
			}
		}
	}

	/**
	 * Process the entries in the source table and return the list
	 * of fully configured import tasks.
	 *
	 * @return list of import job tasks
	 */
	final List buildImportTasks() {
		final List tasks = new ArrayList<>();

		// The live target's id is preferred, with the saved id as fallback; the result may be null
		// when neither is set.
		final UUID connectionId = targetConnection == null
			? targetConnectionId
			: targetConnection.getId();
		for (JsonImportEntry entry : (List<JsonImportEntry>) tableEntries) {
			tasks.add(new JsonImportOperation(
				validateJson, new ImportConfig(
					connectionId,
					entry.getDatabase(),
					entry.getCollection(),
					entry.getInsertionMode()
				).withTabState(entry.getDataMasking()),
				entry.getSource()));
		}
		return tasks;
	}

	/**
	 * Build and return a new task instance using the data in this
	 * editor.
	 *
	 * @param name New task name
	 * @param clone true if the task is built as a clone
	 * @return the new task
	 */
	private JsonImportJob buildTask(String name, boolean clone) {
		// Replaces the job's operations with a fresh copy of the current entries; for a clone,
		// `resetForClone` runs before the settings are taken.
		importJob.setOperations(new ArrayList(buildImportTasks()));
		if(clone){
			importJob.resetForClone();
		}
		return new JsonImportJob(name, importJob.getSettings());
	}

	/**
	 * Stop listening to the target connection once it is closed.
	 */
	private void onConnectionClosed() {
		unregisterTargetListener();
	}

	@Override
	public void checkUnsavedChanges(SearchOptions so) {
		// Hands over to `UnsavedTaskHandler` only when the tab is dirty.
		if (unsavedChanges) {
			UnsavedTaskHandler.handle(this, so, importDialog);
		}
	}

	@Override
	public boolean confirmClose(boolean closing) {
		// When not already closing, the user must confirm discarding; declining keeps the tab
		// open. Otherwise the tab item is disposed and true is returned.
		if (!closing) {
			if (!confirmDiscard()) {
				return false;
			}
		}
		tabItemHolder.getTabItem().dispose();
		return true;
	}

	@Override
	public void onDataChanged(Object o) {
		// Called by the masking states this tab listens to; it refreshes the table, reruns the
		// preview and marks the tab dirty.
		sourceTable.refresh();
		updatePreview();
		markDirty();
	}

	@Override
	public TaskEditorSupport getImportDialog() {
		return importDialog;
	}

	public JsonImportTab saveState() {
		// Writes the keys the restore constructor reads. Task name, task id and target id are
		// written only when set; the import job id, sources and dirty flag are always written.
		JsonImportTab state = new JsonImportTab();
		saveBaseState(state);
		saveSources(state);
		saveUnsavedFlag(state);
		if (importDialog.getTaskName() != null) {
			state.put("taskName", importDialog.getTaskName());
		}
		if (importDialog.getTaskId() != null) {
			state.put("taskId", importDialog.getTaskId());
		}

		state.put("importJobId", importJob.getId());

		if (targetConnection != null) {
			state.put("targetConnectionId", targetConnection.getId());
		}

		saveControlStates(state);
		return state;
	}

	private void saveSources(JsonImportTab state) {
		final List list = new ArrayList();
		// With no list, an empty one is still saved, so "tableEntries" is always present.
		if (tableEntries != null) {
			tableEntries.forEach(entry -> list.add(((JsonImportEntry) entry).toMap()));
		}
		state.put("tableEntries", list);
	}

	private void saveUnsavedFlag(JsonImportTab state) {
		state.put("unsavedChanges", unsavedChanges);
	}

	/** A saved id: a UUID, or its text once the session was stored and read back. */
	private static UUID uuid(Object saved) {
		// A null stays null; text that is not a valid UUID makes `UUID.fromString` throw
		// `IllegalArgumentException`.
		return saved == null || saved instanceof UUID ? (UUID) saved : UUID.fromString(saved.toString());
	}

	/**
	 * Load sources from the saved state.
	 *
	 * @param state the saved state
	 */
	@SuppressWarnings("unchecked")
	private void restoreSources(JsonImportTab state) {
		// Relies on "tableEntries" being present, which `saveSources` guarantees.
		final List<Map> restoredItems = (List<Map>) state.get("tableEntries");
		for (Map map : restoredItems) {
			final JsonImportEntry item = JsonImportEntry.fromMap(map);
			tableEntries.add(item);
		}
		// Listeners are attached to every entry in the list, so each source's masking edits reach
		// `onDataChanged`.
		for (final JsonImportEntry item : (List<JsonImportEntry>) tableEntries) {
			attachMaskingListener(item.getDataMasking());
		}
		sourceTable.refresh();

		// Keeps `importJob` in step with the restored entries.
		importJob.setOperations(new ArrayList(buildImportTasks()));
	}

	/**
	 * Registers this tab as listener of the masking state and
	 * unregisters it when the tab is disposed.
	 * @param state masking state of a source
	 */
	private void attachMaskingListener(TabState state) {
		state.addListener(this);
		// Each call adds its own dispose listener, so every state attached this way is detached
		// when this composite is disposed.
		addDisposeListener(e -> state.removeListener(this));
	}

	/**
	 * Restore unsaved changes flag.
	 *
	 * @param state the saved state
	 */
	private void restoreUnsaved(JsonImportTab state) {
		// Relies on `saveUnsavedFlag` having written the key; unboxing a missing value throws
		// `NullPointerException`.
		unsavedChanges = (Boolean) state.get("unsavedChanges");
	}

	/**
	 * Select the target connection with the node selector.
	 */
	@Override
	public void refreshAncestors() {
		if (!isReady()) {
			return;
		}
		// Selects the tree node of the current target; this does nothing until `isReady()` is
		// true.
		NodeSelector.selectNodeByConnection(AppWindow.getInstance(), targetConnection);
	}

	@Override
	public TabDescriptorBase getState() {
		return saveState();
	}
}
