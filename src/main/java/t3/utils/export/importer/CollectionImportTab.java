/*
 * Provides an SWT editor tab for a collection-to-collection import: the user picks a source and a
 * target collection, an insertion mode and data-masking settings, and the tab previews up to ten
 * masked source documents before saving or running the job. The chosen connections and names live
 * in plain fields that buildImportJob reads whenever the TaskForm asks for a job, for validation,
 * saving or execution. The updating flag is true while code rather than the user changes those
 * fields, so markDirtyAndRefresh ignores such changes. unsavedChanges tracks edits and adds one
 * "*" to the tab title. There are three ways in: from a stored job, from a connection node, or
 * from persisted state. toState and restoreMasking carry state across sessions.
 */
package t3.utils.export.importer;

import static t3.utils.swt.GridDataBuilder.defaultGrid;
import static t3.utils.swt.GridDataBuilder.fillGrid;
import static t3.utils.swt.GridLayoutBuilder.columnLayout;
import static t3.utils.swt.GridLayoutBuilder.gridLayout;
import static t3.utils.swt.GridLayoutBuilder.rowLayout;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.CopyMenuHelper;
import app.eldanex.gui.DataTabManager;
import app.eldanex.gui.ClickableOwner;
import app.eldanex.gui.StyledLabels;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingPlan;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingResult;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TargetSettings;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoableAction;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.options.MaskingOptions;
import t3.eldanex.gui.datamasking.datamaskinggui.dialog.MaskingDialog;
import task.model.CollectionImportJob;
import task.model.ManagedJob;
import task.model.TargetComparator;
import t3.tasks.TaskRegistry;
import t3.task.feature.FeatureGate;
import t3.tasks.ui.PermissionKind;
import t3.tasks.ui.SearchDispatcher;
import t3.tasks.ui.TaskForm;
import t3.tasks.ui.TaskFormBuilder;
import t3.tasks.ui.TaskHost;
import t3.tasks.ui.TaskPermissions;
import t3.tasks.ui.ToolbarBuilder;
import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.Savable;
import app.utils.SearchOptions;
import app.utils.StateProvider;
import app.utils.TaskEditor;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionChecks;
import app.utils.connman.Connection.ConnectionListener;
import app.utils.connman.ConnectionManager;
import t3.utils.export.ImportDescriptor;
import t3.utils.export.ImportJob;
import t3.utils.export.InsertionMode;
import t3.utils.export.browse.dialog.ImportSourceDialog;
import t3.utils.export.browse.dialog.SelectionMode;
import t3.utils.model.CollectionRef;
import t3.utils.export.location.ImportSelection;
import t3.utils.export.model.ImportItem;
import t3.utils.export.model.ImportPair;
import t3.utils.export.model.ImportSourceSpec;
import t3.utils.export.model.ImportTargetSpec;
import t3.utils.export.preview.PreviewTable;
import t3.utils.export.source.TaskPanelBase;
import app.utils.gui.CloseConfirmable;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.query.builder.SampleQueries;
import t3.utils.tabs.ComponentParams;
import t3.utils.state.StateMap;
import t3.utils.swt.SplitPanel;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetKind;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.ItemHolder;
import t3.utils.swt.tabs.TabBase;
import t3.utils.transfer.pipeline.runner.PreviewListener;
import t3.utils.transfer.pipeline.runner.PreviewRunner;
import t3.utils.transfer.pipeline.sink.SampleCollector;
import t3.utils.docsource.MongoSource;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;

/**
 * The implemented interfaces let the surrounding application get this tab's TaskForm, its
 * persisted state through getSavedState, and its close decision through canClose.
 */
public final class CollectionImportTab extends TabBase implements TaskHost, TaskEditor, Savable, CloseConfirmable, StateProvider {
    protected Composite contentComposite;
    protected SplitPanel sashForm;
    protected Composite previewComposite;
    private ItemHolder sourceHolder;
    /**
     * Set on the first user edit, when markDirtyAndRefresh also appends "*" to the tab text.
     * Cleared after a save and at the end of each constructor.
     */
    private boolean unsavedChanges;
    private TaskForm taskEditor;
    Connection sourceConnection;
    String sourceDatabase;
    String sourceCollection;
    Connection targetConnection;
    String targetDatabase;
    String targetCollection;
    InsertionMode insertMode;
    Combo insertModeCombo;
    /**
     * Starts true, so that widget creation and selection restore during construction never count
     * as edits. Each constructor sets it to false as its last step.
     */
    private boolean updating = true;
    private ClickableOwner sourceSelector;
    private ClickableOwner targetSelector;
    PreviewTable previewTable;
    /**
     * Descriptor objects handed to the source and target selector widgets each time their
     * selection is updated.
     */
    private ImportDescriptor sourceListener;
    private ImportDescriptor targetListener;
    /**
     * Kept as fields so the exact same listener instance is passed to addListener and later to
     * removeListener on the connection.
     */
    private final ConnectionListener targetChangeListener =
            connection -> this.onTargetChanged();
    private final ConnectionListener sourceChangeListener =
            connection -> this.onSourceChanged();
    Label maskingStatusLabel;
    /**
     * Default masking state with empty strings. The job constructor and restoreMasking replace it
     * with stored settings.
     */
    TabState dataMaskingUnit = TabState.create(new TargetSettings(), "", "");
    private MaskingDialog maskingDialog;
    private ImportJob importJob;
    /**
     * Target connection id taken from persisted state. buildImportJob falls back to it while
     * targetConnection is still null, and the target dialog is preselected with it.
     */
    private UUID targetConnectionId;
    private static final String TAB_NAME = "CollectionImportTab";

    /**
     * Construction and initialize are separate steps, so initialize runs only after the
     * constructor has built all widgets and fields.
     */
    public static CollectionImportTab create(Composite parent, ClosableTab tab, CollectionImportJob job, ImportJob importJob) {
        CollectionImportTab tab1 = new CollectionImportTab(parent, tab, job, importJob);
        tab1.initialize();
        return tab1;
    }

    /**
     * Rebuilds the editor from an existing job. importJob must hold at least one item, and that
     * first item must be an ImportPair, because it is read with get(0) and then cast.
     */
    private CollectionImportTab(Composite parent, ClosableTab tab, CollectionImportJob job, ImportJob importJob) {
        this(parent, tab);
        this.importJob = importJob;

        ImportItem importItem = (ImportItem) importJob.getItems().get(0);
        insertMode = importItem.getTargetSpec().getInsertionMode();
        ImportTargetSpec targetSpec = importItem.getTargetSpec();
        insertMode = targetSpec.getInsertionMode();
        // The masking unit stored with the target spec replaces the default before buildLayout, so
        // the masking section and bindMaskingUnit work on the stored settings.
        dataMaskingUnit = targetSpec.getMaskingUnit();
        buildLayout(tab, job);

        ImportPair pair = (ImportPair) importItem;
        // The two callbacks apply the stored source and target once each connection is available.
        // updating is held true around them so that restoring the names never marks the tab dirty.
        // For the source, the preview is refreshed afterwards on the UI queue.
        connectWithCallbacks(pair.getSourceSpec().getConnectionId(), connection -> {
            updating = true;
            ImportSourceSpec sourceSpec = pair.getSourceSpec();

            setSource(connection, sourceSpec.getDatabase(), sourceSpec.getCollection(), false);
            SwtUtils.runLater(this::refreshPreview);
            updateTitle();
            updating = false;
        }, pair.getTargetSpec().getConnectionId(), connection -> {
            updating = true;
            setTarget(connection, targetSpec.getDatabase(), targetSpec.getCollection(), false);
            updateTitle();
            updating = false;
        });
        // Subscribes this tab to the masking state and shows its field count at once.
        bindMaskingUnit(dataMaskingUnit);
        updateMaskingStatus(dataMaskingUnit.getAction());
        // Reset last, so that nothing done during construction shows as an unsaved edit.
        unsavedChanges = false;
        updating = false;
    }

    public static CollectionImportTab createFromConnection(Composite parent, ClosableTab tab, Connection connection, String database, String collection) {
        CollectionImportTab tab1 = new CollectionImportTab(parent, tab, null, connection, database, collection);
        tab1.initialize();
        return tab1;
    }

    /**
     * New-tab path with OVERWRITE_EXISTING as the default mode. The target is preset only when a
     * connection is given and both names are non-blank. For example, database "sales" with
     * collection "" leaves the target unset.
     */
    private CollectionImportTab(Composite parent, ClosableTab tab, CollectionImportJob job, Connection connection, String database, String collection) {
        this(parent, tab);
        insertMode = InsertionMode.OVERWRITE_EXISTING;
        buildLayout(tab, job);
        if (connection != null && StringUtils.isNoneBlank(database, collection)) {
            setTarget(connection, database, collection, false);
        }
        bindMaskingUnit(dataMaskingUnit);
        unsavedChanges = false;
        updating = false;
    }

    /**
     * Shared base: wraps the ClosableTab in an ItemHolder for later title and dispose calls, and
     * starts with an empty ImportJob that buildTask fills later.
     */
    private CollectionImportTab(Composite parent, ClosableTab tab) {
        super(parent, SWT.NONE, null, null);
        sourceHolder = new ItemHolder(tab);
        importJob = new ImportJob(Collections.emptyList());
    }

    /**
     * Restore path from persisted state. It delegates with a null connection, so no target is
     * preset. The task is looked up by the stored taskId and taskName, and that lookup may give
     * null.
     */
    private CollectionImportTab(PersistedState state, ComponentParams params) {
        this((Composite) params.get("parent"), (ClosableTab) params.get("tabItem"),
                (CollectionImportJob) TaskRegistry.getInstance().find(
                        (UUID) state.get("taskId"), (String) state.get("taskName")), null, null, null);

        updating = true;
        // Keeps the stored job id so the restored tab still refers to the same import job. A
        // random id is used only when none was stored.
        if (state.get("importJobId") != null) {
            importJob.setId((UUID) state.get("importJobId"));
        } else {
            importJob.setId(UUID.randomUUID());
        }

        initState();
        restoreUnsaved(state);
        restoreMasking(state);
        ManagedJob managedJob = TaskRegistry.getInstance().find(
                (UUID) state.get("taskId"), (String) state.get("taskName"));

        // The tab is registered with the data tab manager only when the stored task still exists
        // in the registry.
        if (managedJob != null) {
            DataTabManager.getInstance().registerTab(this, managedJob.getId());
        }

        // The target id is kept in targetConnectionId right away, before the connection resolves,
        // so buildImportJob and the target dialog can use it even if the connection never
        // resolves.
        String s = (String) state.get("target.connectionId");
        if (s != null) {
            targetConnectionId = UUID.fromString(s);
            connectById(targetConnectionId, connection -> {
                updating = true;
                // Both names must be present. A state holding only one of them leaves the target
                // unset.
                if (state.get("targetDatabase") != null && state.get("targetCollection") != null) {
                    setTarget(connection,
                              (String) state.get("targetDatabase"),
                              (String) state.get("targetCollection"),
                              false);
                }
                updating = false;
            });
        }

        String s2 = (String) state.get("source.connectionId");
        if (s2 != null) {
            connectSourceById(UUID.fromString(s2), connection -> {
                updating = true;

                if (state.get("sourceDatabase") != null && state.get("sourceCollection") != null) {
                    setSource(connection,
                              (String) state.get("sourceDatabase"),
                              (String) state.get("sourceCollection"),
                              false);
                    // The preview runs only after a source has been set, because refreshPreview
                    // needs sourceConnection.
                    SwtUtils.runLater(this::refreshPreview);
                }
                updating = false;
            });
        }
        updating = false;
    }

    @Override
    public boolean isSaving() {
        return false;
    }

    @Override
    public void refresh() {
        this.markDirtyAndRefresh();
    }

    /**
     * Returns early when the tab item is disposed or an update is running. The "*" is added only
     * on the first edit. For example, "Import" becomes "Import*", and a second edit leaves the
     * text unchanged. The title, the preview and the masking badge are then refreshed, deferred on
     * the UI thread.
     */
    final void markDirtyAndRefresh() {
        final ClosableTab tab = sourceHolder.getItem();
        if (SwtUtils.isDisposed(tab) || updating) {
            return;
        }
        if (!unsavedChanges) {
            unsavedChanges = true;
            tab.setText(tab.getText() + "*");
        }
        SwtUtils.runLater(this::updateTitle);
        SwtUtils.runLater(this::refreshPreview);
        SwtUtils.runOnWidget(maskingStatusLabel, () -> updateMaskingStatus(dataMaskingUnit.getAction()));
    }

    /**
     * The TaskForm calls this as its factory, and runTask calls it with dryRun false. It sets the
     * job's single item from the current fields, clears the job for a dry run, and wraps the job
     * settings under the given name.
     */
    private CollectionImportJob buildTask(final String name, boolean dryRun) {
        importJob.setItems(Collections.singletonList(buildImportJob()));
        if (dryRun) {
            importJob.clear();
        }
        return new CollectionImportJob(name, importJob.getSettings());
    }

    final ImportItem buildImportJob() {
        // Uses the id of the live target connection, or targetConnectionId from persisted state
        // while none is resolved. The source id is null when no source is chosen.
        UUID uuid = targetConnection == null ? targetConnectionId : targetConnection.getId();
        ImportTargetSpec targetSpec = new ImportTargetSpec(uuid, targetDatabase, targetCollection, insertMode)
                .withMaskingUnit(dataMaskingUnit);
        return new ImportPair(
                targetSpec,
                ImportSourceSpec.create(sourceConnection != null ? sourceConnection.getId() : null, sourceDatabase, sourceCollection));
    }

    /**
     * The TaskForm's validator: an empty list means the job is valid. For source and for target it
     * checks, in order, that a connection is set, that the connection is still registered, and
     * that both names are non-empty. With nothing chosen it returns four messages.
     */
    private List collectErrors() {
        List list = new ArrayList<>();

        if (sourceConnection == null) {
            list.add("No source connection selected");
        } else if (ConnectionManager.getInstance().findConnection(sourceConnection.getId()) == null) {
            list.add(
                    "The source connection set for this Import operation is no longer saved in the "
                            + "Connection Manager. Please select a valid MongoDB source connection.");
        }

        if (Strings.isNullOrEmpty(sourceDatabase) || Strings.isNullOrEmpty(sourceCollection)) {
            list.add("No source collection selected");
        }

        if (targetConnection == null) {
            list.add("No target connection selected");
        } else if (ConnectionManager.getInstance().findConnection(targetConnection.getId()) == null) {
            list.add(
                    "The target connection set for this Import operation is no longer saved in the "
                            + "Connection Manager. Please select a valid MongoDB target connection.");
        }

        if (Strings.isNullOrEmpty(targetDatabase) || Strings.isNullOrEmpty(targetCollection)) {
            list.add("No target collection selected");
        }

        return list;
    }

    /**
     * Builds the TaskForm with its callbacks, then the widgets. The order matters:
     * createPreviewHeader must run before hidePreview reads previewComposite's layout data, and
     * createPreviewArea creates the previewTable that refreshPreview uses.
     */
    private void buildLayout(ClosableTab tab, final CollectionImportJob job) {
        this.setLayout(columnLayout().build());
        this.setLayoutData(fillGrid().grab(true, true).build());
        // job is null for a new tab, so the task id, name and folder start as null.
        UUID taskId = null != job ? job.getId() : null;
        String taskName = null != job ? job.getName() : null;
        UUID folderId = null != job ? job.getFolderId() : null;
        taskEditor = new TaskFormBuilder()
                .withTaskId(taskId)
                .withName(taskName)
                .withFolderId(folderId)
                .withFeature(FeatureGate.COLLECTION_IMPORT)
                .withValidator(this::collectErrors)
                .withShell(getShell())
                .withFactory(this::buildTask)
                .onSaved((savedJob) -> {
                    // After a save, the tab text becomes the saved name, which drops the "*".
                    // unsavedChanges is cleared, and the tab is registered under the saved job's
                    // id.
                    if (!tab.isDisposed()) {
                        tab.setText(savedJob.getName());
                    }
                    unsavedChanges = false;
                    DataTabManager.getInstance().registerTab(this, savedJob.getId());
                    updateTitle();
                })
                .onExecute(
                        () -> {
                            // Execution stops if the permission check or the feature prompt fails.
                            // If either connection is missing or disconnected, the tab reconnects
                            // both, and the task runs only from the target callback, after the
                            // target has been set again.
                            if (!TaskPermissions.check(
                                    getShell(), 1, PermissionKind.JOB_EXECUTION)) {
                                return;
                            }
                            boolean sourceConnected =
                                    sourceConnection != null && sourceConnection.isConnected();
                            boolean targetConnected =
                                    targetConnection != null && targetConnection.isConnected();
                            if (!AppRuntime.promptForFeature(getShell(), Feature.IMPORT_FROM_ANOTHER_COLLECTION)) {
                                return;
                            }
                            if (!sourceConnected || !targetConnected) {
                                connectWithCallbacks(
                                        getSourceConnectionId(),
                                        connection -> {
                                            updating = true;
                                            setSource(
                                                    connection, sourceDatabase, sourceCollection, false);
                                            SwtUtils.runLater(this::refreshPreview);
                                            updateTitle();
                                            updating = false;
                                        },
                                        getTargetConnectionId(),
                                        connection -> {
                                            updating = true;
                                            // Target names come from the targetDatabase and
                                            // targetCollection fields, which hold the current
                                            // selection.
                                            setTarget(
                                                    connection,
                                                    targetDatabase,
                                                    targetCollection,
                                                    false);
                                            updateTitle();
                                            updating = false;
                                            // Run here rather than straight away, so the job is
                                            // built with the reconnected target connection.
                                            runTask(taskEditor.getTaskName());
                                        });

                            } else {
                                runTask(taskEditor.getTaskName());
                            }
                        })
                .onDirtyCheck(() -> this.unsavedChanges)
                .withCloseHandler(this::canClose)
                .withHolder(sourceHolder)
                .build();
        Composite composite = new Composite(this, SWT.NONE);
        composite.setLayoutData(fillGrid().grab(true, false).build());
        composite.setLayout(gridLayout().margins(8, 5).build());
        new ToolbarBuilder()
                .asButton()
                .text(ImportLabels.get("Collection"))
                .create(composite, SWT.NONE, taskEditor);

        SwtUtils.prepareLayout(this);
        // A vertical sash: the upper pane holds the selectors, insertion mode, masking section and
        // the compact preview header, and the lower pane holds the preview table.
        sashForm = new SplitPanel(this, SWT.VERTICAL);
        sashForm.setLayoutData(fillGrid().grab(true, true).build());
        contentComposite = new Composite(sashForm, SWT.NONE);
        contentComposite.setLayout(columnLayout().build());
        Composite composite1 = new Composite(contentComposite, SWT.NONE);
        composite1.setLayout(gridLayout().numColumns(2).makeEqualWidth(true).margins(8, 8).build());
        composite1.setLayoutData(fillGrid().grab(true, false).build());
        buildSourceSection(composite1);
        buildTargetSection(composite1);
        SwtUtils.prepareLayout(contentComposite);
        createInsertionModeSection(contentComposite);
        SwtUtils.prepareLayout(contentComposite);
        createMaskingSection(contentComposite);
        createPreviewArea(sashForm);
        createPreviewHeader(contentComposite);
        // The tab opens with both sash panes shown and the compact preview header hidden.
        hidePreview();
        sashForm.setWeights(new int[]{50, 50});
    }

    /**
     * Checks the targets of the built job's items, then starts the job in the main window. It is
     * not a dry run, so the items stay in the job.
     */
    private void runTask(final String name) {
        ImportJob r = buildTask(name, false).getImportJob();
        TargetComparator.validateTargets(getShell(), r.getItems());
        AppWindow.getInstance().runImportJob(r, false);
    }

    /**
     * Builds the masking section: a bold title, the status label that updateMaskingStatus badges,
     * and a toolbar button that opens the field masking editor through OpenMaskingListener.
     */
    private void createMaskingSection(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(rowLayout().margins(8, 8).build());
        composite.setLayoutData(fillGrid().grab(true, true).build());
        Label label = new Label(composite, SWT.NONE);
        label.setLayoutData(fillGrid().grab(false, false).build());
        label.setText("Data masking");
        label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        Composite composite1 = new Composite(composite, SWT.NONE);
        composite1.setLayout(rowLayout().margins(0, 0).build());
        composite1.setLayoutData(defaultGrid().grab(true, false).build());
        maskingStatusLabel = new Label(composite1, SWT.NONE);
        maskingStatusLabel.setLayoutData(fillGrid().grab(true, false).build());
        maskingStatusLabel.setText("There are currently no masked fields");
        ToolBar bar = (ToolBar)
                WidgetKind.HEADER_TOOLBAR.create(composite1);
        bar.setLayout(gridLayout().margins(0, 0).spacing(10, 5).build());
        bar.setLayoutData(fillGrid().grab(true, false).build());
        ToolItem item = new MaskingToolItem(this, bar, SWT.PUSH, composite);
        item.setImage(IconRegistry.get(IconKey.DataMasking));
        item.setText("Open field masking editor");
        item.addSelectionListener(new OpenMaskingListener(this));
        item.setEnabled(true);
    }

    /**
     * Returns with a warning if there is no masking unit. When the unit has no action yet, the
     * preview is refreshed first. The dialog is kept in a field so that later preview runs can
     * apply its current selection.
     */
    final void openMaskingEditor() {
        if (dataMaskingUnit == null) {
            Logger.warn("data masking unit is null");
            return;
        }

        if (null == dataMaskingUnit.getAction()) {
            refreshPreview();
        }

        maskingDialog = new MaskingDialog(getShell(), dataMaskingUnit);
        maskingDialog.open();
    }

    /**
     * Shows the number of masked fields as a badge, 0 when there is no action, and only when
     * TargetComparator is enabled.
     */
    private void updateMaskingStatus(final UndoableAction action) {
        if (TargetComparator.isEnabled()) {
            int i = action == null ? 0 : action.getFieldCount();
            TargetComparator.setBadge(maskingStatusLabel, i);
        }
    }

    /**
     * Maximizes the content pane, so the sash shows only the upper pane. It then reveals the
     * compact header inside that pane; heightHint -1 lets the header take its preferred height.
     */
    protected void showPreview() {
        sashForm.setMaximizedControl(contentComposite);
        ((GridData) previewComposite.getLayoutData()).heightHint = -1;
        previewComposite.setVisible(true);
        this.layout(true, true);
    }

    /**
     * Shows both sash panes again and hides the compact header. heightHint 0 keeps the hidden
     * header from taking space in the grid.
     */
    protected void hidePreview() {
        sashForm.setMaximizedControl(null);
        ((GridData) previewComposite.getLayoutData()).heightHint = 0;
        previewComposite.setVisible(false);
        this.layout(true, true);
    }

    /**
     * Builds the compact "Output preview" bar inside the content pane. Its composite, inner border
     * and label each get their own mouse listener, and its CollapseUp button gets a selection
     * listener.
     */
    private void createPreviewHeader(Composite parent) {
        previewComposite = new Composite(parent, SWT.NONE);
        previewComposite.setLayout(
                columnLayout().margins(8, 8, 0, 8).build());
        previewComposite.setLayoutData(
                defaultGrid().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
        previewComposite.addMouseListener(new OptionsDoubleClickListener(this));
        Composite composite1 = new Composite(previewComposite, SWT.BORDER);
        composite1.setLayout(
                columnLayout().numColumns(2).build());
        composite1.setLayoutData(defaultGrid().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
        composite1.addMouseListener(new ExpandMouseListener(this));
        Label label = new Label(composite1, SWT.NONE);
        label.setText("Output preview");
        label.setLayoutData(defaultGrid().align(SWT.CENTER, SWT.CENTER).grab(true, false).build());
        label.addMouseListener(new LabelMouseListener(this));
        ToolBar bar = (ToolBar)
                WidgetKind.TOOLBAR.create(composite1);
        ToolItem item = new ToolItem(bar, SWT.PUSH);
        item.setImage(IconRegistry.get(IconKey.CollapseUp));
        item.addSelectionListener(new OptionsSelectListener(this));
    }

    /**
     * Builds the lower sash pane: a bordered frame with a title bar holding an ExpandDown button,
     * and below it the PreviewTable that refreshPreview fills.
     */
    private void createPreviewArea(final Composite sashForm) {
        Composite composite = new Composite(sashForm, SWT.NONE);
        composite.setLayout(columnLayout().margins(8, 8, 0, 8).build());
        composite.setLayoutData(
                defaultGrid().grab(true, true).align(SWT.FILL, SWT.FILL).build());
        Composite composite1 = new Composite(composite, SWT.BORDER);
        composite1.setLayoutData(fillGrid().grab(true, true).build());
        composite1.setLayout(columnLayout().build());
        Composite composite2 = new Composite(composite1, SWT.NONE);
        composite2.setLayout(columnLayout().numColumns(2).margins(0, 0, 0, 1).build());
        composite2.setLayoutData(defaultGrid().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
        composite2.addMouseListener(new DoubleClickAdapter(this));
        composite2.addPaintListener(event -> SwtUtils.paintFrame(event.gc, composite2, false, true, false, false));
        Label label = new Label(composite2, SWT.NONE);
        label.setText("Output preview");
        label.setLayoutData(defaultGrid().align(SWT.CENTER, SWT.CENTER).grab(true, false).build());
        label.addMouseListener(new DialogDoubleClickAdapter(this));
        ToolBar bar = (ToolBar)
                WidgetKind.TOOLBAR.create(composite2);
        ToolItem item = new ToolItem(bar, SWT.PUSH);
        item.setImage(IconRegistry.get(IconKey.ExpandDown));
        item.addSelectionListener(new ConfigViewHost(this));
        Composite composite3 = new Composite(composite1, SWT.NONE);
        composite3.setLayout(gridLayout().build());
        composite3.setLayoutData(fillGrid().grab(true, true).build());
        previewTable = new PreviewTable(composite3, SWT.NONE);
        previewTable.setLayoutData(fillGrid().grab(true, true).build());
    }

    /**
     * With no source, the table is cleared and nothing is queried. Otherwise the runner reads up
     * to 10 documents from the source collection and applies a masking plan built from the
     * action's fields. It hands rows to PreviewCallback with the collector, and the table shows
     * busy until that callback runs.
     */
    private void refreshPreview() {
        if (sourceConnection == null) {
            previewTable.clear();
            return;
        }

        MongoSource mongoSource = new MongoSource(
                sourceConnection,
                SampleQueries.forCollection(sourceDatabase, sourceCollection)
                        .limit(10),
                true, true);
        SampleCollector collector = new SampleCollector();
        UndoableAction action = dataMaskingUnit.getAction();
        List selectable = new ArrayList<>();
        // Masked fields are used only when TargetComparator is enabled and an action exists.
        // Otherwise the plan gets an empty field list.
        if (TargetComparator.isEnabled() && null != action) {
            selectable = action.getFields();
        }
        MaskingPlan plan = MaskingPlan.create(
                collector, selectable,
                new MaskingOptions());
        // Uses the selection from the open masking dialog if it has one, and the plan's defaults
        // in every other case.
        if (maskingDialog != null) {
            maskingDialog.findSelection().ifPresentOrElse(plan::select,
                                                          plan::useDefaults);
        } else {
            plan.useDefaults();
        }
        MaskingResult result = plan.getResult();
        PreviewRunner runner = new PreviewRunner(mongoSource, result);
        runner.setListener(new PreviewListener(new PreviewCallback(this, collector)));
        previewTable.setBusy(true);
        // the preview is computed off the UI thread
        if (updating) {
            CompletableFuture.runAsync(() -> {
                updating = true;
                runner.run();
                updating = false;
            });
        } else CompletableFuture.runAsync(runner);
    }

    /**
     * Fills the combo with the long descriptions of all InsertionMode constants in declaration
     * order. It then selects the item whose text equals insertMode.toString(). If no item matches,
     * indexOf gives -1, SWT ignores the out-of-range select, and nothing is selected.
     */
    private void createInsertionModeSection(Composite composite) {
        Composite composite1 = new Composite(composite, SWT.NONE);
        composite1.setLayout(
                rowLayout().margins(8, 8).spacing(0, 5).build());
        composite1.setLayoutData(defaultGrid().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        Label label = new Label(composite1, SWT.NONE);
        label.setLayoutData(fillGrid().grab(true, false).build());
        label.setText("Insertion mode");
        label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        insertModeCombo =
                (Combo)
                        WidgetKind.COMBO.create(composite1);
        insertModeCombo.setItems(
                EnumSet.allOf(InsertionMode.class).stream()
                        .map(InsertionMode::toLongDescription)
                        .toArray(String[]::new));
        insertModeCombo.setLayoutData(defaultGrid().build());
        insertModeCombo.select(insertModeCombo.indexOf(insertMode.toString()));
        insertModeCombo.addSelectionListener(new InsertionModeListener(this));
        registerWidget(insertModeCombo, "comboMode");
    }

    /**
     * Builds the source selector. It starts in change mode only if the current source connection
     * is still registered, and it supports a label supplier, a click that opens a chooser dialog,
     * and dropping tree nodes.
     */
    private void buildSourceSection(Composite composite) {
        Composite composite1 = new Composite(composite, SWT.NONE);
        composite1.setLayout(gridLayout().build());
        composite1.setLayoutData(defaultGrid().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        Label label = new Label(composite1, SWT.NONE);
        label.setLayoutData(fillGrid().grab(true, false).build());
        label.setText("Source collection");
        label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        sourceListener = new SourceSelectionAction(this);
        sourceSelector =
                new ClickableOwner(
                        composite1,
                        sourceConnection != null
                                && ConnectionManager.getInstance().findConnection(sourceConnection.getId())
                                != null
                                ? CopyMenuHelper.CHANGE_SOURCE
                                : CopyMenuHelper.SELECT_SOURCE,
                        () -> {
                            // Shows a placeholder until connection, database and collection are
                            // all set. Otherwise it shows "connection > database > collection"
                            // and, as a side effect, switches the selector to change mode.
                            if (sourceConnection == null
                                    || sourceDatabase == null
                                    || sourceCollection == null) {
                                return new StyledString("Select source collection");
                            } else {
                                sourceSelector.setMode(CopyMenuHelper.CHANGE_SOURCE);
                                StyledString styledString =
                                        new StyledString(sourceConnection.getConfig().getDisplayName());
                                styledString.append(" > ");
                                styledString.append(
                                        StyledLabels.databaseLabel(sourceConnection, sourceDatabase));
                                styledString.append(" > ");
                                styledString.append(
                                        StyledLabels.collectionLabel(
                                                sourceConnection, sourceDatabase, sourceCollection));
                                return styledString;
                            }
                        },
                        () -> {
                            ImportSourceDialog dialog =
                                    new ImportSourceDialog(
                                            getShell(),
                                            new TaskPanelBase(
                                                    sourceConnection == null ? null : sourceConnection.getId(),
                                                    sourceDatabase,
                                                    sourceCollection),
                                            new CollectionRef(
                                                    sourceConnection == null ? null : sourceConnection.getId(),
                                                    sourceDatabase,
                                                    sourceCollection),
                                            SelectionMode.SOURCE);
                            dialog.setTitle("Import source");

                            // Any result other than 0 leaves the source unchanged.
                            if (dialog.open() != 0) {
                                return;
                            }
                            final ImportSelection selection = dialog.getSelection();
                            setSourceFromNode(
                                    AppWindow.getInstance()
                                            .getMongoApp()
                                            .resolveConnection(selection.getConnection(), false),
                                    selection.getDatabase(),
                                    selection.getCollection());
                        },
                        (list) -> {
                            // Exactly one dropped node is accepted, and it must be a collection
                            // node, whose own name becomes the collection name. Zero or several
                            // nodes are ignored without a message, and any other single node shows
                            // an error.
                            if (list.size() != 1) {
                                return;
                            }
                            ConnectionTab node = (ConnectionTab) list.get(0);
                            if (node instanceof CollectionTarget) {
                                CollectionTarget target = (CollectionTarget) node;
                                setSourceFromNode(target.getConnection(), target.getDatabaseName(), node.getName());
                            } else {
                                MessageDialogs.showErrorMessage(
                                        getShell(), "Invalid Import Source", "Selected source must be a collection node");
                            }
                        });
        // The descriptor is set on the selector's widget thread.
        SwtUtils.runOnWidget(sourceSelector, () -> sourceSelector.setDescriptor(sourceListener));
    }

    /**
     * Mirrors buildSourceSection for the target. The dialog gets the current source as context and
     * is preselected with targetConnectionId rather than the live target connection.
     */
    private void buildTargetSection(Composite composite) {
        Composite composite1 = new Composite(composite, SWT.NONE);
        composite1.setLayout(gridLayout().build());
        composite1.setLayoutData(defaultGrid().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        Label label = new Label(composite1, SWT.NONE);
        label.setLayoutData(fillGrid().grab(true, false).build());
        label.setText("Target collection");
        label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        targetListener = new TargetSelectionAction(this);
        targetSelector =
                new ClickableOwner(
                        composite1,
                        targetConnection != null
                                && ConnectionManager.getInstance().findConnection(targetConnection.getId())
                                != null
                                ? CopyMenuHelper.CHANGE_TARGET
                                : CopyMenuHelper.SELECT_TARGET,
                        () -> {
                            if (targetConnection == null
                                    || targetDatabase == null
                                    || targetCollection == null) {
                                return new StyledString("Select target collection");
                            } else {
                                targetSelector.setMode(CopyMenuHelper.CHANGE_TARGET);
                                StyledString styledString =
                                        new StyledString(targetConnection.getConfig().getDisplayName());
                                styledString.append(" > ");
                                styledString.append(
                                        StyledLabels.databaseLabel(targetConnection, targetDatabase));
                                styledString.append(" > ");
                                styledString.append(
                                        StyledLabels.collectionLabel(
                                                targetConnection, targetDatabase, targetCollection));
                                return styledString;
                            }
                        },
                        () -> {
                            ImportSourceDialog dialog =
                                    new ImportSourceDialog(
                                            getShell(),
                                            new TaskPanelBase(
                                                    sourceConnection == null ? null : sourceConnection.getId(),
                                                    sourceDatabase,
                                                    sourceCollection),
                                            new CollectionRef(targetConnectionId, targetDatabase, targetCollection),
                                            SelectionMode.TARGET);
                            dialog.setTitle("Import target");

                            if (dialog.open() != 0) {
                                return;
                            }

                            final ImportSelection selection = dialog.getSelection();
                            setTargetFromNode(
                                    AppWindow.getInstance()
                                            .getMongoApp()
                                            .resolveConnection(selection.getConnection(), false),
                                    selection.getDatabase(),
                                    selection.getCollection());
                        },
                        (list) -> {
                            // As for the source, only a single collection node is accepted, and
                            // any other single node shows an error.
                            if (list.size() != 1) {
                                return;
                            }
                            ConnectionTab node = (ConnectionTab) list.get(0);
                            if (node instanceof CollectionTarget) {
                                CollectionTarget target = (CollectionTarget) node;
                                setTargetFromNode(target.getConnection(), target.getDatabaseName(), node.getName());
                            } else {
                                MessageDialogs.showErrorMessage(
                                        getShell(), "Invalid Import Target", "Selected target must be a collection node");
                            }
                        });
        SwtUtils.runOnWidget(targetSelector, () -> targetSelector.setDescriptor(targetListener));
    }

    /**
     * Refuses a source equal to the target (same connection, database and collection), and refuses
     * restricted connections. The listener is detached before the fields change, because
     * detachSourceListener reads the old sourceConnection. It is then attached to the new one.
     * When b is true, meaning the user chose the source, the tab is marked dirty and the masking
     * unit's changes are cleared.
     */
    private void setSource(Connection connection, String database, String collection, boolean b) {
        if (null != connection && connection.equals(targetConnection)
                && null != database && database.equals(targetDatabase)
                && collection.equals(targetCollection)) {
            MessageDialogs.showErrorMessage(
                    getShell(),
                    "Invalid import source",
                    "The source of a collection import cannot be the same as the target.");
            return;
        }
        if (ConnectionChecks.isRestricted(connection.getConfig())) {
            ConnectionChecks.showRestriction(getShell());
            return;
        }
        detachSourceListener();
        holdSource(connection);
        sourceConnection = connection;
        sourceDatabase = database;
        sourceCollection = collection;
        attachSourceListener();
        // Selector mode follows completeness: SELECT_SOURCE while any of the three values is null,
        // and CHANGE_SOURCE otherwise.
        SwtUtils.runOnWidget(sourceSelector, () -> {
            sourceSelector.setDescriptor(sourceListener);
            if (connection == null || database == null || collection == null) {
                sourceSelector.setMode(CopyMenuHelper.SELECT_SOURCE);
            } else {
                sourceSelector.setMode(CopyMenuHelper.CHANGE_SOURCE);
            }
        });
        if (b) {
            markDirtyAndRefresh();
            dataMaskingUnit.clearChanges();
        }
        updateTitle();
    }

    private void setSourceFromNode(Connection connection, String database, String collection) {
        setSource(connection, database, collection, true);
    }

    /**
     * Counterpart of setSource for the target, with a read-only check instead of the restriction
     * check. Here the tab is marked dirty before the selector update, and that update, together
     * with the title, is deferred with runLater.
     */
    private void setTarget(Connection connection, String database, String collection, boolean b) {
        if (null != connection
                && connection.equals(sourceConnection)
                && database.equals(sourceDatabase)
                && collection.equals(sourceCollection)) {
            MessageDialogs.showErrorMessage(
                    getShell(),
                    "Invalid import target",
                    "The target of a collection import cannot be the same as the " + "source.");
            return;
        }

        if (null != connection && connection.getConfig().isReadOnly()) {
            ConnectionChecks.showReadOnlyWarning(getShell(), "Collection Import");
            return;
        }

        detachTargetListener();
        holdTarget(connection);
        targetConnection = connection;
        targetDatabase = database;
        targetCollection = collection;
        attachTargetListener();
        if (b) {
            markDirtyAndRefresh();
        }
        SwtUtils.runLater(
                () -> {
                    targetSelector.setDescriptor(targetListener);
                    if (connection == null || database == null || collection == null) {
                        targetSelector.setMode(CopyMenuHelper.SELECT_TARGET);
                    } else {
                        targetSelector.setMode(CopyMenuHelper.CHANGE_TARGET);
                    }
                    updateTitle();
                });
    }

    private void setTargetFromNode(Connection connection, String database, String collection) {
        setTarget(connection, database, collection, true);
    }

    /**
     * On any event from the target connection, the tab stops listening to it, unless the tab is
     * already disposed.
     */
    private void onTargetChanged() {
        if (isDisposed()) {
            return;
        }

        detachTargetListener();
    }

    /**
     * On any event from the source connection, the tab stops listening to it, unless the tab is
     * already disposed.
     */
    private void onSourceChanged() {
        if (isDisposed()) {
            return;
        }
        detachSourceListener();
    }

    private void attachTargetListener() {
        // Nothing is attached while no target connection is set.
        if (targetConnection != null && targetChangeListener != null) {
            targetConnection.addListener(targetChangeListener);
        }
    }

    private void attachSourceListener() {
        if (sourceConnection != null && sourceChangeListener != null) {
            sourceConnection.addListener(sourceChangeListener);
        }
    }

    private void detachTargetListener() {
        if (targetConnection != null && targetChangeListener != null) {
            targetConnection.removeListener(targetChangeListener);
        }
    }

    private void detachSourceListener() {
        if (sourceConnection != null && sourceChangeListener != null) {
            sourceConnection.removeListener(sourceChangeListener);
        }
    }

    /**
     * Called on masking changes: refreshes the preview at once, then marks the tab dirty.
     * markDirtyAndRefresh queues a second preview refresh unless an update is running.
     */
    @Override
    public void onObjectChanged(Object object) {
        refreshPreview();
        markDirtyAndRefresh();
    }

    /**
     * The listener is removed when this tab is disposed, so the masking state stops notifying a
     * disposed tab.
     */
    private void bindMaskingUnit(TabState tabState) {
        tabState.addListener(this);
        addDisposeListener(event -> tabState.removeListener(this));
    }

    /**
     * Search is dispatched only when there are unsaved edits and the TASKS feature is available.
     */
    @Override
    public void onSearch(SearchOptions options) {
        if (unsavedChanges && AppRuntime.canUseFeature(Feature.TASKS)) {
            SearchDispatcher.dispatch(this, options, taskEditor);
        }
    }

    /**
     * Unless changes are ignored, the user must confirm discarding them. Only then is the tab item
     * disposed and true returned.
     */
    @Override
    public boolean canClose(boolean ignoreChanges) {
        if (!ignoreChanges && !confirmDiscard()) {
            return false;
        }

        sourceHolder.getItem().dispose();
        return true;
    }

    /**
     * A missing key leaves the current flag unchanged.
     */
    private void restoreUnsaved(final PersistedState state) {
        Boolean b = (Boolean) state.get("unsavedChanges");
        if (b == null) {
            return;
        }
        this.unsavedChanges = b;
    }

    @Override
    public TaskForm getTaskForm() {
        return taskEditor;
    }

    /**
     * Builds persisted state: the unsaved flag, the base state, the task name and id when present,
     * the source and target names, the connection ids and the masking unit. The restoring
     * constructor reads the same keys.
     */
    public PersistedState toState() {
        PersistedState state = new PersistedState();
        saveUnsaved(state);
        saveBaseState(state);
        if (taskEditor.getTaskName() != null) {
            state.put("taskName", taskEditor.getTaskName());
        }
        if (taskEditor.getTaskId() != null) {
            state.put("taskId", taskEditor.getTaskId());
        }
        saveSource(state);
        saveTarget(state);
        saveConnectionIds((StateMap) state);
        saveMasking(state);
        return state;
    }

    /**
     * Stored under "dmUnit", the key restoreMasking reads.
     */
    private void saveMasking(PersistedState state) {
        state.put("dmUnit", dataMaskingUnit.toMap());
    }

    /**
     * If restoring throws, the error is logged and the current unit is kept without rebinding. The
     * status badge is updated in both cases.
     */
    private void restoreMasking(PersistedState state) {
        try {
            dataMaskingUnit =
                    TabState.restore(
                            new TargetSettings(), (Map) state.get("dmUnit"));
            bindMaskingUnit(dataMaskingUnit);
        } catch (Exception e) {
            Logger.error(e);
        }
        updateMaskingStatus(dataMaskingUnit.getAction());
    }

    /**
     * Written only when both target names are present, matching the restore side, which needs
     * both.
     */
    private void saveTarget(PersistedState state) {
        if (targetDatabase != null && targetCollection != null) {
            state.put("targetDatabase", targetDatabase);
            state.put("targetCollection", targetCollection);
        }
    }

    /**
     * Restored by restoreUnsaved, which treats a missing key as no change.
     */
    private void saveUnsaved(final PersistedState state) {
        state.put("unsavedChanges", unsavedChanges);
    }

    /**
     * Like saveTarget, source names are written only in pairs.
     */
    private void saveSource(PersistedState state) {
        if (sourceDatabase != null && sourceCollection != null) {
            state.put("sourceDatabase", sourceDatabase);
            state.put("sourceCollection", sourceCollection);
        }
    }

    /**
     * Builds a fresh state on every call through toState.
     */
    @Override
    public StateMap getSavedState() {
        return toState();
    }
}
