/*
 * An SWT editor panel for defining how a source table maps to SQL output, previewing the resulting
 * documents, and running or reverting an export. The constructor subscribes to target and setting
 * changes on the shared ConstraintHolder and removes those subscriptions on dispose. initLayout
 * builds a toolbar with a stacked target area, a scrollable mapping tree with export settings, and
 * a SqlPreviewPanel. Every mapping change goes through addMapping, which stores the mapping in the
 * session and calls reloadMappings; that method reloads the preview and moves the mapping listener
 * to the current mapping. Export and revert work runs off the UI thread, and its UI updates are
 * posted back with SwtUtils.asyncExec.
 */
package t3.eldanex.gui.editors;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.veltavio.SqlException;
import app.veltavio.SqlStatement;
import t3.veltavio.db.SqlDatabase;
import app.utils.NamedThread;
import app.utils.QueryBuilder;
import app.utils.connman.Connection;
import app.utils.document.DocumentField;
import app.utils.gui.Colors;
import app.utils.gui.FileTargetField;
import app.utils.gui.TabCloseCheck;
import t3.utils.export.settings.panels.ExportSettingsPanel;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.theming.Theme;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SashComposite;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.keybinding.KeyListeners;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.sqlexport.ConstraintHolder;
import t3.utils.sqlexport.ExportSetting;
import t3.utils.sqlexport.ExportSettings;
import t3.utils.sqlexport.ExportTarget;
import t3.utils.sqlexport.RunningExport;
import t3.utils.sqlexport.SqlFormatter;
import t3.utils.sqlexport.model.ExportFieldList;
import t3.utils.sqlexport.model.FieldPath;
import t3.utils.sqlexport.mongomappings.MappingOptions;
import t3.utils.sqlexport.mongomappings.SqlRecordSession.Log;
import t3.utils.sqlexport.mongomappings.SqlSource;
import t3.utils.sqlexport.mongomappings.TableMapping;
import t3.utils.sqlexport.mongomappings.TableMappingListener;
import t3.utils.storage.legacy.store.LegacyStoreCleaner;
import t3.utils.storage.legacy.store.StoredEntry;

/**
 * canClose always returns true, so closing the tab is never blocked by this panel, even while an
 * export is running.
 */
public class MigrationMappingComposite extends Composite implements TabCloseCheck {
	
	/**
	 * Shared state holder: the current TableMapping, source and target identifiers, and the
	 * ExportSettings all live here and are read back on every refresh rather than cached.
	 */
	final ConstraintHolder session;
	final EditorContext controller;
	
	/**
	 * Set by runExport and left null if the controller returned no export; onExportDone and
	 * onExportFailed read it to log the outcome and fetch revert statements.
	 */
	private RunningExport runningExport;
	/**
	 * Statements that undo the last export, or null; clearRevertState resets it whenever the
	 * target, the settings or the loaded tables change, and the revert button is enabled only
	 * while it holds at least one statement.
	 */
	private List<SqlStatement> revertMappings;
	
	// targets
	private StackLayout targetStackLayout;
	private Composite targetArea;
	private Composite serverTargetPane;
	private Composite fileTargetPane;
	
	/**
	 * Shows exactly one of the three database state panels below; updateDatabaseLabel picks which
	 * one.
	 */
	private StackLayout databaseStackLayout;
	private Composite databaseArea;
	private Composite notConnectedPanel;
	private Composite selectDatabasePanel;
	private Composite connectedDatabasePanel;
	private Label databaseNameLabel;
	private StyledText changeDatabaseLink;
	private FileTargetField targetFileField;
	
	private MappingTree mappingTree;
	/**
	 * Wraps mappingTree; the enabled state of each toolbar button comes from this object's can*
	 * queries in updateToolbarState.
	 */
	MappingActions mappingActions;
	private ToolItem addChildItem;
	private ToolItem addSiblingItem;
	private ToolItem removeItem;
	private ToolItem editItem;
	/**
	 * A check item whose selection and icon mirror mappingActions.isIncluded for the current
	 * selection.
	 */
	ToolItem toggleItem;
	private ToolItem moveUpItem;
	private ToolItem moveDownItem;
	private ToolItem runItem;
	private ToolItem revertItem;
	private SqlPreviewPanel mappingPanel;

	/**
	 * The one listener instance attached to the session's mapping; removeListener needs this same
	 * instance, so it is kept in a field rather than rebuilt.
	 */
	private TableMappingListener mappingsListener;
	
	private ScrolledComposite scrollArea;
	private ExportSettingsPanel previewPanel;
	
	/**
	 * A single hand cursor shared by all three link texts; each link's dispose listener disposes
	 * it only if it is not already disposed.
	 */
	private final Cursor linkCursor;
	
	/**
	 * The two listeners are held in locals because each method reference creates a new object, and
	 * the dispose listener must remove the exact instances it added.
	 */
	public MigrationMappingComposite(Composite parent,	ConstraintHolder session, EditorContext controller) {
		super(parent, SWT.NULL);
		
		this.linkCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);

		this.session = session;
		Consumer<ExportTarget> exportTargetListener = this::onTargetChange;
		this.session.addChangeListener(exportTargetListener);
		Consumer<ExportSetting> exportSettingListener = this::onExportSettingChange;
		this.session.getSettings().addChangeListener(exportSettingListener);
		this.controller = controller;
		
		initLayout();
		
		// Detaches the tree from its mapping and removes all three subscriptions, so the session
		// never calls back into a disposed widget.
		addDisposeListener(e -> {
			this.mappingTree.showMapping(null);
			unregisterListener();
			this.session.removeChangeListener(exportTargetListener);
			this.session.getSettings().removeChangeListener(exportSettingListener);
		});
	}
	
	public ConstraintHolder getSession() {
		return this.session;
	}
	
	private void initLayout() {
		// Redraw stays off while the widget tree is built and is switched back on at the end of
		// the method, so the panel never paints half-built.
		setRedraw(false);
		setLayout(GridLayoutBuilder.defaults()
			.extendedMargins(8, 8, 5, 8)
			.create());
		
		buildToolBar(this);
		
		SashComposite splitPane = new SashComposite(this, SWT.VERTICAL);
		splitPane.setLayoutData(GridDataBuilder.fillDefaults()
			.grab(true, true)
			.create());
		splitPane.setSashWidth(SwtUtils.scale(8));
		
		scrollArea = new ScrolledComposite(splitPane, SWT.VERTICAL);
		scrollArea.setLayout(GridLayoutBuilder.swtDefaults()
			.numColumns(1)
			.extendedMargins(0, 0, 0, 0)
			.spacing(0, 0)
			.create());
		// The minimum height of 600 keeps the upper pane of the split usable when the sash is
		// dragged.
		scrollArea.setLayoutData(GridDataBuilder.swtDefaults()
			.grab(true, false)
			.minSize(splitPane.getSashWidth(), 600)
			.create());
		scrollArea.setExpandHorizontal(true);
		scrollArea.setExpandVertical(true);

		new Label(scrollArea, 0).setText("pega");
		
		Composite treePanel = new Composite(scrollArea, SWT.NULL);
		treePanel.setLayout(GridLayoutBuilder.fillDefaults()
			.create());
		treePanel.setLayoutData(GridDataBuilder.fillDefaults()
			.grab(true, true)
			.create());
		// The tree panel is the scrolled content; its minimum size is set in updateScrollMinSize,
		// not taken from the content.
		scrollArea.setContent(treePanel);
		
		// On every resize the scroll minimum is recomputed, so the content follows the viewport
		// width and scrolls only vertically.
		scrollArea.addListener(SWT.Resize, e -> updateScrollMinSize());

		// The new-mapping shortcut is bound only on the tree's key listeners, so it fires only
		// while the tree has keyboard focus.
		ShortcutTable shortcutTable = new ShortcutTable();
		shortcutTable.bindAction(ShortcutAction.MIGRATION_TO_SQL_NEW_MAPPING)
			.perform(this::createMapping);
		mappingTree = new MappingTree(treePanel, SWT.NULL);
		KeyListeners.attachTo(this.mappingTree.getViewer().getTree(), shortcutTable);
		mappingTree.getViewer().addSelectionChangedListener(e -> onMappingSelectionChanged());
		mappingTree.setLayoutData(GridDataBuilder.fillDefaults()
			.grab(true, true)
			.hint(-1, 250)
			.create());
		
		mappingActions = new MappingActions(mappingTree);
		// The settings panel calls back into this editor: loadMappings to reload, a relayout
		// callback, an options refresh for the preview, and a key collector. The last two read
		// mappingPanel, which is assigned further down, so they only work once initLayout has
		// passed that point.
		previewPanel = new ExportSettingsPanel(treePanel, session, this::loadMappings, session.hasSourceDatabase(), false,
			() -> { scrollArea.layout(true,  true); layout(true, true); updateScrollMinSize(); },
			() -> {
				// Keys are hidden unless a source database exists and has a stored entry for its
				// id; only then are that entry's options passed on, otherwise an empty map.
				boolean hideKeysInPreview = !getSession().hasSourceDatabase() || LegacyStoreCleaner.getInstance().getEntry(getSession().getSourceId()) == null;
				Map<String, Object> options = new HashMap<>();
				if (getSession().hasSourceDatabase() && LegacyStoreCleaner.getInstance().getEntry(getSession().getSourceId()) != null) {
					options = LegacyStoreCleaner.getInstance().getEntry(getSession().getSourceId()).getOptions();
				}
				mappingPanel.setOptions(hideKeysInPreview, options);
			},
			() -> {
				// LinkedHashSet keeps first-seen order and drops repeats across documents; keys
				// [a, b] and [b, c] give a, b, c.
				Set<String> result = new LinkedHashSet<>();
				for (DocumentField field : mappingPanel.getDocuments()) {
					result.addAll(QueryBuilder.collectKeys(field));
				}
				return result;
			});
		// scrollArea already exists here, which setPreviewVisible needs for its relayout.
		setPreviewVisible(session.getSettings().isPreviewVisible());
		
		// The same rule as the callback above, evaluated once to give the preview panel its
		// initial settings.
		boolean hideKeysInPreview = !getSession().hasSourceDatabase() || LegacyStoreCleaner.getInstance().getEntry(getSession().getSourceId()) == null;
		Map<String, Object> options = new HashMap<>();
		if (getSession().hasSourceDatabase() && LegacyStoreCleaner.getInstance().getEntry(getSession().getSourceId()) != null) {
			options = LegacyStoreCleaner.getInstance().getEntry(getSession().getSourceId()).getOptions();
		}
		// The preview becomes the second pane of the vertical split, below the scrollable tree
		// area.
		this.mappingPanel = new SqlPreviewPanel(splitPane, SWT.NULL, hideKeysInPreview, options);
		mappingPanel.setLayoutData(GridDataBuilder.fillDefaults()
			.grab(true, true)
			.create());

		// Deferred so the first calculation runs after layout, when the client area and the
		// preview have real sizes.
		SwtUtils.asyncExec(this, this::updateScrollMinSize);
		
		setRedraw(true);
	}

	/**
	 * The minimum width is the current client width, so no horizontal scrolling appears. The
	 * minimum height is the tree hint of 250, plus the preview height, plus 20; a 400-pixel
	 * preview gives a minimum of 670. It returns early while previewPanel is still null, because
	 * the resize listener is attached before that field is assigned.
	 */
	public void updateScrollMinSize() {
		if (SwtUtils.isDisposed(scrollArea) || previewPanel == null || SwtUtils.isDisposed(previewPanel.getContent())) {
			return;
		}
		final Rectangle clientArea = scrollArea.getClientArea();
		final int widthHint = clientArea.width;
		final Point previewSize = previewPanel.getContent().getSize();
		scrollArea.setMinSize(widthHint, 250 + previewSize.y + 20);
	}

	/**
	 * The order matters: tables are loaded first (possibly asynchronously), the formatter is
	 * applied to whatever mapping is current, and revert statements are dropped. Expanding and
	 * focusing the tree is posted to run after pending UI work.
	 */
	public void refreshAll(boolean refresh) {
		loadMappingTables(refresh);
		applyMappingSettings();
		
		clearRevertState();
		
		SwtUtils.asyncExec(this.mappingTree, () -> {
			this.mappingTree.expandAll();
			this.mappingTree.setFocus();
		});
	}
	
	/**
	 * The wrapper has two columns: the toolbar on the left, and the target area, which grabs the
	 * remaining width.
	 */
	private void buildToolBar(Composite parent) {
		final Composite toolBarWrapper = new Composite(parent, SWT.NULL);
		toolBarWrapper.setLayout(GridLayoutBuilder.swtDefaults()
			.spacing(5, 0)
			.margins(0, 0)
			.numColumns(2)
			.create());
		// 4 and 16777216 are the values of SWT.FILL and SWT.CENTER: fill horizontally, centre
		// vertically.
		toolBarWrapper.setLayoutData(GridDataBuilder.swtDefaults()
			.align(4, 16777216)
			.grab(true, false)
			.create());

		final ToolBar toolBar = WidgetFactory2.TOOL_BAR.create(toolBarWrapper);
		toolBar.setLayout(GridLayoutBuilder.fillDefaults()
			.create());
		toolBar.setLayoutData(GridDataBuilder.fillDefaults()
			.grab(false, false)
			.create());
		
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setImage(IconRegistry.get(IconKey.File));
		ShortcutUtils.applyTooltipWithoutSuffix(item, "New mapping", ShortcutAction.MIGRATION_TO_SQL_NEW_MAPPING);
		item.addSelectionListener(new DialogRunner(this));
		
		new ToolItem(toolBar, SWT.SEPARATOR);
		
		addChildItem = new ToolItem(toolBar, SWT.PUSH);
		addChildItem.setImage(IconRegistry.get(IconKey.AddChildMapping));
		ShortcutUtils.applyTooltipWithoutSuffix(addChildItem, "Add child mapping to selection", ShortcutAction.MIGRATION_TO_SQL_ADD_CHILD);
		addChildItem.addSelectionListener(new AddChildListener(this));
		
		addSiblingItem = new ToolItem(toolBar, SWT.PUSH);
		addSiblingItem.setImage(IconRegistry.get(IconKey.AddSiblingMapping));
		ShortcutUtils.applyTooltipWithoutSuffix(addSiblingItem, "Add sibling mapping to selection", ShortcutAction.MIGRATION_TO_SQL_ADD_SIBLING);
		addSiblingItem.addSelectionListener(new AddSiblingListener(this));
		
		removeItem = new ToolItem(toolBar, SWT.PUSH);
		removeItem.setImage(IconRegistry.get(IconKey.Delete));
		ShortcutUtils.applyTooltipWithoutSuffix(removeItem, "Remove the selected mapping(s)", ShortcutAction.GENERAL_REMOVE_ITEM);
		// Removing changes the selection, so the button states are recomputed straight away.
		removeItem.addSelectionListener(org.eclipse.swt.events.SelectionListener.widgetSelectedAdapter(e -> { mappingActions.remove(); updateToolbarState(); }));
		
		new ToolItem(toolBar, SWT.SEPARATOR);
		
		editItem = new ToolItem(toolBar, SWT.PUSH);
		editItem.setImage(IconRegistry.get(IconKey.Edit));
		ShortcutUtils.applyTooltipWithoutSuffix(editItem, "Edit the selected mapping", ShortcutAction.MIGRATION_TO_SQL_EDIT_MAPPING);
		editItem.addSelectionListener(new ViewMode(this));
		
		toggleItem = new ToolItem(toolBar, SWT.CHECK);
		toggleItem.setImage(IconRegistry.get(IconKey.IncludeMapping));
		ShortcutUtils.applyTooltipWithoutSuffix(toggleItem, "Include or exclude the selected mapping(s)", ShortcutAction.MIGRATION_TO_SQL_TOGGLE_MAPPING);
		toggleItem.addSelectionListener(new PrivateKeyStoreListener(this));
		
		new ToolItem(toolBar, SWT.SEPARATOR);
		
		moveUpItem = new ToolItem(toolBar, SWT.PUSH);
		moveUpItem.setImage(IconRegistry.get(IconKey.MoveUp));
		ShortcutUtils.applyTooltipWithoutSuffix(moveUpItem, "Move the selected mapping up", ShortcutAction.MIGRATION_TO_SQL_MOVE_UP);
		moveUpItem.addSelectionListener(new PasswordConversionHandler(this));
		
		moveDownItem = new ToolItem(toolBar, SWT.PUSH);
		moveDownItem.setImage(IconRegistry.get(IconKey.MoveDown));
		ShortcutUtils.applyTooltipWithoutSuffix(moveDownItem, "Move the selected mapping down", ShortcutAction.MIGRATION_TO_SQL_MOVE_DOWN);
		// Like remove, moving changes which neighbours exist, so the button states are recomputed
		// afterwards.
		moveDownItem.addSelectionListener(org.eclipse.swt.events.SelectionListener.widgetSelectedAdapter(e -> { mappingActions.moveDown(); updateToolbarState(); }));

		new ToolItem(toolBar, SWT.SEPARATOR);

		runItem = new ToolItem(toolBar, SWT.PUSH);
		runItem.setImage(IconRegistry.get(IconKey.Run));
		runItem.setToolTipText("Run monitored export (with logs and option to revert)");
		runItem.addSelectionListener(new RunExportListener(this));
		
		revertItem = new ToolItem(toolBar, SWT.PUSH);
		revertItem.setImage(IconRegistry.get(IconKey.Undo));
		revertItem.setToolTipText("Revert most recent monitored export");
		// Starts disabled; only setRevertScripts can enable it, once an export has produced revert
		// statements.
		revertItem.setEnabled(false);
		revertItem.addSelectionListener(new RevertExportListener(this));
		
		new ToolItem(toolBar, SWT.SEPARATOR);
		
		// The target area goes into the wrapper's second column, beside the toolbar.
		buildTargetArea(toolBarWrapper);
		
	}
	
	private void buildTargetArea(Composite parent) {
		Composite wrapper = new Composite(parent, SWT.NULL);
		wrapper.setLayout(GridLayoutBuilder.swtDefaults()
			.margins(0, 0)
			.create());
		wrapper.setLayoutData(GridDataBuilder.swtDefaults()
			.align(4, 16777216)
			.grab(true, false)
			.create());

		this.targetArea = new Composite(wrapper, SWT.NULL);
		this.targetStackLayout = new StackLayout();
		targetArea.setLayout(this.targetStackLayout);
		targetArea.setLayoutData(GridDataBuilder.swtDefaults()
			.align(4, 16777216)
			.grab(true, false)
			.create());
		
		// Both panes must exist before buildFileTargetPane ends, because its closing call to
		// updateTargetVisibility may switch to the server pane and fill the database labels.
		buildServerTargetPane(this.targetArea);
		buildFileTargetPane(this.targetArea);
	}
	
	private void buildServerTargetPane(Composite parent) {
		serverTargetPane = new Composite(parent, SWT.NULL);
		serverTargetPane.setLayout(GridLayoutBuilder.swtDefaults()
			.numColumns(2)
			.margins(0, 0)
			.spacing(5, 0)
			.create());
		
		new Label(serverTargetPane, SWT.NULL).setText("Target Database: ");
		
		databaseArea = new Composite(serverTargetPane, SWT.NULL);
		databaseArea.setLayout(GridLayoutBuilder.swtDefaults().create());
		databaseArea.setLayoutData(GridDataBuilder.fillDefaults()
			.grab(true, false)
			.create());
		// The stack layout replaces the grid layout set just above, so only one of the three state
		// panels is visible at a time.
		databaseStackLayout = new StackLayout();
		databaseArea.setLayout(databaseStackLayout);
		
		notConnectedPanel = new StatePanel(databaseArea, SWT.NULL);
		notConnectedPanel.setLayout(GridLayoutBuilder.swtDefaults().create());
		notConnectedPanel.setLayoutData(GridDataBuilder.fillDefaults()
			.grab(true, false)
			.create());
		
		StyledText connectLink = new StyledText(notConnectedPanel, SWT.NULL);
		String message = "Connect a server on the overview tab ...";
		connectLink.setText(message);
		connectLink.setEditable(false);
		connectLink.setBackground(notConnectedPanel.getBackground());
		connectLink.setForeground(Theme.getColor("links", Colors.rgb(68, 128, 234)));
		// One range across the whole message underlines all of it, so the text reads as a link.
		StyleRange range = new StyleRange();
		range.start = 0;
		range.length = message.length();
		range.underline = true;
		connectLink.setStyleRange(range);
		
		connectLink.addMouseListener(new ValueHolder(this));
		
		connectLink.setCursor(this.linkCursor);
		connectLink.addDisposeListener(e -> { if (!this.linkCursor.isDisposed()) this.linkCursor.dispose(); });
		
		selectDatabasePanel = new StatePanel(databaseArea, SWT.NULL);
		selectDatabasePanel.setLayout(GridLayoutBuilder.swtDefaults().create());
		selectDatabasePanel.setLayoutData(GridDataBuilder.fillDefaults()
			.grab(true, false)
			.create());
		
		StyledText selectLink = new StyledText(selectDatabasePanel, SWT.NULL);
		String message2 = "Select a target database ...";
		selectLink.setText(message2);
		selectLink.setEditable(false);
		selectLink.setBackground(selectDatabasePanel.getBackground());
		selectLink.setForeground(Theme.getColor("links", Colors.rgb(68, 128, 234)));
		StyleRange range2 = new StyleRange();
		range2.start = 0;
		range2.length = message2.length();
		range2.underline = true;
		selectLink.setStyleRange(range2);
		
		selectLink.addMouseListener(new SelectDatabaseListener(this));
		
		selectLink.setCursor(this.linkCursor);
		selectLink.addDisposeListener(e -> { if (!this.linkCursor.isDisposed()) this.linkCursor.dispose(); });
		
		// Four columns: database icon, database name, and the change link.
		connectedDatabasePanel = new StatePanel(databaseArea, SWT.NULL);
		connectedDatabasePanel.setLayout(GridLayoutBuilder.swtDefaults()
			.numColumns(4)
			.create());
		connectedDatabasePanel.setLayoutData(GridDataBuilder.fillDefaults()
			.grab(true, false)
			.create());
		
		new Label(connectedDatabasePanel, SWT.NULL).setImage(IconRegistry.get(IconKey.Database));
		
		this.databaseNameLabel = new Label(connectedDatabasePanel, SWT.NULL);
		databaseNameLabel.setText("<database name goes here>");
		
		this.changeDatabaseLink = new StyledText(connectedDatabasePanel, SWT.NULL);
		String message3 = "(change)";
		changeDatabaseLink.setText(message3);
		changeDatabaseLink.setEditable(false);
		changeDatabaseLink.setBackground(connectedDatabasePanel.getBackground());
		changeDatabaseLink.setForeground(Theme.getColor("links", Colors.rgb(68, 128, 234)));
		StyleRange changeRange = new StyleRange();
		changeRange.start = 0;
		changeRange.length = message3.length();
		changeRange.underline = true;
		changeDatabaseLink.setStyleRange(changeRange);
		
		// the listener gets the wrapper around the target area
		changeDatabaseLink.addMouseListener(new ChangeDatabaseListener(this, parent.getParent()));
		
		changeDatabaseLink.setCursor(this.linkCursor);
		changeDatabaseLink.addDisposeListener(e -> { if (!this.linkCursor.isDisposed()) this.linkCursor.dispose(); });
	}
	
	private void buildFileTargetPane(Composite parent) {
		final Composite targetPane = new Composite(parent, SWT.NULL);
		this.fileTargetPane = targetPane;
		
		targetPane.setLayout(GridLayoutBuilder.swtDefaults()
			.numColumns(2)
			.extendedMargins(0, 0, 2, 0)
			.margins(0, 0)
			.spacing(5, 0)
			.create());
		new Label(targetPane, SWT.NULL).setText("Target File: ");
		
		// The path is read once here; the supplier passed below keeps returning this initial
		// value, while later changes reach the field through updateFileTarget.
		String path = StringUtils.trimToEmpty(this.session.getTargetFileName());
		this.targetFileField = new FileTargetField(targetPane, session::setTargetFileName, () -> {
			this.controller.chooseTargetFile(this.session);
			return null;
		}, () -> path);
		this.targetFileField.useSaveDialog();
		// The default extension comes from the initial path, so "out.sql" gives ".sql"; with no
		// extension, getExtension yields an empty string and the default is just ".".
		this.targetFileField.setDefaultExtension("." + FilenameUtils.getExtension(path));
		
		// Called last, because it needs every pane and label built above.
		updateTargetVisibility();
	}
	/**
	 * The preview source changes only when the tree selection resolves to a source; an empty
	 * selection leaves the last source on show.
	 */
	private void onMappingSelectionChanged() {
		updateToolbarState();
		
		final SqlSource source = this.mappingTree.getSelectedSource();
		if (source != null) {
			this.mappingPanel.setCurrentSource(source);
		}
	}

	/**
	 * Any change of target or setting drops the stored revert statements and re-enables the run
	 * button.
	 */
	private void onExportStateChanged() {
		clearRevertState();
		enableRunButton();
	}
	
	/**
	 * Only database and file-path target changes are handled; other target types are ignored.
	 */
	private void onTargetChange(ExportTarget type) {
		if (ExportTarget.TargetDatabase.equals(type)) {
			updateDatabaseLabel();
			onExportStateChanged();
		} else if (ExportTarget.TargetFilePath.equals(type)) {
			updateFileTarget();
			onExportStateChanged();
		}
	}
	
	/**
	 * Detaches the listener, loads the documents synchronously through MappingLoader, and shows
	 * them in the preview. It then refreshes the tree on the session mapping and reloads the
	 * preview (the second flag is true only when a mapping exists). Last, it expands the tree and
	 * re-attaches the listener to whatever mapping the session now holds.
	 */
	public void reloadMappings() {
		unregisterListener();
		TableMapping previous = this.session.getMapping();

		String database = null;
		StoredEntry storeEntry = null;
		
		// Without a source database, both the database name and the stored entry stay null for the
		// loader.
		if (getSession().hasSourceDatabase()) {
			database = this.session.getDatabaseName();
			storeEntry = LegacyStoreCleaner.getInstance().getEntry(this.session.getSourceId());
		}
		
		final Connection conn = getConnection();
		List<DocumentField> result = Collections.emptyList();

		result = new MappingLoader(this).load(
			conn,
			this.session.getSchema(), 
			this.session.getCatalog(), 
			database, 
			storeEntry
		);
		this.mappingPanel.setDocuments(result);

		this.mappingTree.getViewer().refresh();

		this.mappingTree.showMapping(previous);
		this.mappingPanel.setTableMapping(previous);

		this.mappingPanel.enableTableRedraw();
		this.mappingPanel.reload(true, previous != null);
		
		this.mappingTree.expandAll();
		
		registerListener();
	}
	
	/**
	 * A change to the server flag switches the visible pane and the formatter, a connection change
	 * refreshes the label and formatter, and a directory change refreshes the file field. A format
	 * change refreshes only the formatter, and a key-mapping change only recomputes the preview
	 * options. Every case except the last also resets the export state.
	 */
	private void onExportSettingChange(ExportSetting setting) {
		if (ExportSetting.ExportToServer.equals(setting)) {
			updateTargetVisibility();
			applyMappingSettings();
			onExportStateChanged();
		} else if (ExportSetting.TargetConnectionId.equals(setting)) {
			updateDatabaseLabel();
			applyMappingSettings();
			onExportStateChanged();
		} else if (ExportSetting.TargetDirectoryPath.equals(setting)) {
			updateFileTarget();
			onExportStateChanged();
		} else if (ExportSetting.TargetSqlFormat.equals(setting)) {
			applyMappingSettings();
			onExportStateChanged();
		} else if (ExportSetting.KeyMapping.equals(setting)) {
			boolean hideKeysInPreview = !getSession().hasSourceDatabase() || LegacyStoreCleaner.getInstance().getEntry(getSession().getSourceId()) == null;
			Map<String, Object> options = new HashMap<>();
			if (getSession().hasSourceDatabase() && LegacyStoreCleaner.getInstance().getEntry(getSession().getSourceId()) != null) {
				options = LegacyStoreCleaner.getInstance().getEntry(getSession().getSourceId()).getOptions();
			}
			mappingPanel.setOptions(hideKeysInPreview, options);
		}	
	}
	/**
	 * Refreshes the pane's contents before making it topControl, then relays out so the stack
	 * shows the new pane.
	 */
	private void updateTargetVisibility() {
		if (this.session.getSettings().isExportToServer()) {
			updateDatabaseLabel();
			this.targetStackLayout.topControl = this.serverTargetPane;
		} else {
			updateFileTarget();
			this.targetStackLayout.topControl = this.fileTargetPane;
		}
		this.targetArea.layout(true, true);
	}
	
	/**
	 * A blank target database name picks the select panel if a connection is open, otherwise the
	 * not-connected panel. A non-blank name shows the connected panel, with the change link
	 * visible only while the database is open.
	 */
	private void updateDatabaseLabel() {
		final SqlDatabase database = getDatabase();
		boolean connected = database != null && !database.isClosed();
		if (StringUtils.isNotBlank(this.session.getTargetDatabaseName())) {
			this.databaseNameLabel.setText(this.session.getTargetDatabaseName());
			this.changeDatabaseLink.setVisible(connected);
			this.databaseStackLayout.topControl = this.connectedDatabasePanel;
		} else if (connected) {
			this.databaseStackLayout.topControl = this.selectDatabasePanel;
		} else {
			this.databaseStackLayout.topControl = this.notConnectedPanel;
		}
		
		this.databaseArea.layout(true, true);
	}
	/**
	 * setPath is called only when the trimmed session path differs from the field's, so an
	 * unchanged path is not written back.
	 */
	private void updateFileTarget() {
		String path = StringUtils.trimToEmpty(this.session.getTargetFileName());
		if (!path.equals(this.targetFileField.getPath())) {
			this.targetFileField.setPath(path);
		}
		this.session.getSettings().getTargetDirectory();
	}

	/**
	 * The toggle's check state and icon follow isIncluded, while whether it can be clicked comes
	 * separately from canToggle.
	 */
	final void updateToolbarState() {
		this.addChildItem.setEnabled(this.mappingActions.canAddChild());
		this.addSiblingItem.setEnabled(this.mappingActions.canAddSibling());
		this.removeItem.setEnabled(this.mappingActions.canRemove());
		this.editItem.setEnabled(this.mappingActions.canEdit());
		
		this.moveUpItem.setEnabled(this.mappingActions.canMoveUp());
		this.moveDownItem.setEnabled(this.mappingActions.canMoveDown());

		boolean checked = this.mappingActions.isIncluded();
		this.toggleItem.setSelection(checked);
		this.toggleItem.setImage(IconRegistry.get(checked ? IconKey.IncludeMappingToggled : IconKey.IncludeMapping));

		boolean enableToggle = this.mappingActions.canToggle();
		this.toggleItem.setEnabled(enableToggle);
	}

	private Connection getConnection() {
		return this.controller.getConnection();
	}
	private SqlDatabase getDatabase() {
		return this.controller.getTargetDatabase();
	}
	
	/**
	 * Does nothing without a mapping. Database metadata is passed to the formatter only when
	 * exporting to a server with a target database; otherwise null is passed. The mapping is
	 * rebuilt with the new formatter, and the tree is refreshed to show it.
	 */
	private void applyMappingSettings() {
		TableMapping mapping = this.session.getMapping();
		if (mapping == null) {
			return;
		}
			
		DatabaseMetaData meta = null;
		if (this.session.getSettings().isExportToServer()) {
			SqlDatabase database = getDatabase();
			if (database != null) {
				meta = database.getMetaData();
			}
		}
		
		mapping.getRootSource().getTypeMapper()
			.setFormatter(SqlFormatter.forFormat(this.session.getSettings().getSqlFormat(), meta));
		
		mapping.rebuild();
		
		this.mappingTree.getViewer().refresh();
	}
	
	private void setOptions(Map<String, Object> options) {
		TableMapping mapping = this.session.getMapping();
		mapping.setOptions(options);
	}
	
	/**
	 * Used as the settings panel's reload callback and returns at once without a connection. It
	 * needs a current session mapping, whose copy goes through addMapping so a fresh instance is
	 * stored and a listener is attached to it.
	 */
	private void loadMappings() {
		final Connection conn = getConnection();
		if (conn == null) {
			return;
		}
		final String schema = this.session.getSchema();
		final String catalog = this.session.getCatalog();
		String database = null;
		StoredEntry storeEntry = null;
		if (getSession().hasSourceDatabase()) {
			database = this.session.getDatabaseName();
			storeEntry = LegacyStoreCleaner.getInstance().getEntry(this.session.getSourceId());
		}

		final List<DocumentField> result = new MappingLoader(this).load(
			conn,
			schema, 
			catalog, 
			database, 
			storeEntry
		);
		this.mappingPanel.setDocuments(result);

		addMapping(session.getMapping().copy());
	}
	
	/**
	 * Without a refresh request or an open connection, the current mapping is reinstalled as it
	 * is. Otherwise tables load asynchronously with a limit of 50. Each completed table arrives
	 * off the UI thread, so the preview update and the switch to a mapping for that table are
	 * posted with asyncExec.
	 */
	void loadMappingTables(boolean refresh) {
		final Connection conn = getConnection();
		if (!refresh || conn == null || !conn.isConnected()) {
			addMapping(session.getMapping());
			return;
		}
		String schema = this.session.getSchema();
		String catalog = this.session.getCatalog();
		String database = null;
		StoredEntry storeEntry = null;
		if (getSession().hasSourceDatabase()) {
			database = this.session.getDatabaseName();
			storeEntry = LegacyStoreCleaner.getInstance().getEntry(this.session.getSourceId());
		}
		new MappingLoader(this).loadAsync(
			conn, 
			schema, 
			catalog, 
			50, 
			(doneWithTable, rows) -> {
				SwtUtils.asyncExec(this, () -> {
					this.mappingPanel.setDocuments(rows);
					addMapping(session.getMapping().withTable(doneWithTable));
				});
			}, 
			database, 
			storeEntry
		);
	}
	
	/**
	 * Returns unless the dialog is confirmed with OK. Without data analysis, the new mapping
	 * reuses the current mapping's table, and nothing happens when no mapping exists. With
	 * analysis, a connection is required; tables are loaded with the dialog's document limit, and
	 * a mapping is built from each table reported.
	 */
	public void createMapping() {
		final Shell shell = getShell();
		NewMappingDialog dialog = new NewMappingDialog(shell, getConnection() != null);
		if (dialog.open() != Window.OK) {
			return;
		}
		
		// Without analysis, the new mapping is built from the table of the current mapping, if
		// one exists.
		final TableMapping current = this.session.getMapping();
		final FieldPath selected = current != null ? current.getTable() : null;
		final boolean replaceExisting = dialog.isApplyOptions();
		final MappingOptions mappingOptions = dialog.getMappingOptions();
		
		final boolean live = dialog.isAnalyzeData();
		final int limit = dialog.getDocumentLimit();
		final int max = dialog.getMaxCount();
		if (!live) {
			if (selected != null) {
				addMappingFrom(selected, replaceExisting, mappingOptions, max);
			}
		} else {
			final Connection conn = getConnection();
			if (conn == null) {
				return;
			}
			final String schema = this.session.getSchema();
			final String catalog = this.session.getCatalog();
			new MappingLoader(this).loadAsync(
				conn,
				schema,
				catalog, 
				limit, 
				(doneWithTable, rows) -> {
					SwtUtils.asyncExec(this, () -> {
						this.mappingPanel.setDocuments(rows);
						addMappingFrom(doneWithTable, replaceExisting, mappingOptions, max);
					});
				}, 
				this.session.getDatabaseName(), 
				LegacyStoreCleaner.getInstance().getEntry(this.session.getSourceId())
			);
		}
	}
	
	/**
	 * The table type must be an ExportFieldList, or the cast throws. The dialog's max count
	 * arrives as limit, and the dialog's options are applied only when it asked for them.
	 */
	private void addMappingFrom(FieldPath table, boolean replaceExisting, MappingOptions mappingOptions, int limit) {
		String name = table.getName();
		ExportFieldList type = (ExportFieldList) table.getType();
		TableMapping mapping = new TableMapping(name, type, this.getSession().getSettings().getMappingDefaults(), limit);
		if (replaceExisting) {
			mapping.applyOptions(mappingOptions);
		}
		addMapping(mapping);
	}
	
	/**
	 * The single entry point for changing the session mapping; reloadMappings then moves the
	 * listener and refreshes the tree and preview.
	 */
	private void addMapping(TableMapping mapping) {
		this.session.setMapping(mapping);
		reloadMappings();
	}
	
	private void registerListener() {
		TableMapping mapping = this.session.getMapping();
		if (mapping != null) {
			// A mapping change from any source refreshes the toolbar and reloads the preview
			// without a full reset.
			this.mappingsListener = (source, rows) -> onMappingsChanged();
			mapping.addListener(this.mappingsListener);
		}
	}
	
	private void unregisterListener() {
		TableMapping mapping = this.session.getMapping();
		if (mapping != null) {
			mapping.removeListener(this.mappingsListener);
		}
	}
	
	private void onMappingsChanged() {
		updateToolbarState();
		this.mappingPanel.reload(false, true);
	}
	
	/**
	 * The null check covers calls made before previewPanel is assigned; the scroll area relayouts
	 * in either case.
	 */
	public void setPreviewVisible(boolean visible) {
		if (this.previewPanel != null) {
			this.previewPanel.setVisible(visible);
		}
		this.scrollArea.layout(true, true);
	}

	/**
	 * Re-enables run, writes to the export log while holding the log's own monitor, and stores the
	 * revert statements. It then reloads tables from the live connection and refreshes the preview
	 * key options.
	 */
	public void onExportDone() {
		enableRunButton();
		
		if (this.runningExport != null) {
			Log runningLog = this.runningExport.getRecordSession().getLog();
			synchronized (runningLog) {
				runningLog.info("Export done.");
			}
			setRevertScripts((List<SqlStatement>) this.runningExport.getRevertStatements().get());
		}
		
		loadMappingTables(true);
		
		boolean hideKeysInPreview = !getSession().hasSourceDatabase() || LegacyStoreCleaner.getInstance().getEntry(getSession().getSourceId()) == null;
		Map<String, Object> options = new HashMap<>();
		if (getSession().hasSourceDatabase() && LegacyStoreCleaner.getInstance().getEntry(getSession().getSourceId()) != null) {
			options = LegacyStoreCleaner.getInstance().getEntry(getSession().getSourceId()).getOptions();
		}
		mappingPanel.setOptions(hideKeysInPreview, options);
	}

	/**
	 * Unlike onExportDone, tables are not reloaded; statements already produced are still kept, so
	 * a partial export can be reverted.
	 */
	public void onExportFailed() {
		enableRunButton();
		
		if (this.runningExport != null) {
			Log runningLog = this.runningExport.getRecordSession().getLog();
			synchronized (runningLog) {
				runningLog.error("Export failed. Please see log for errors.");
			}
			setRevertScripts((List<SqlStatement>) this.runningExport.getRevertStatements().get());
		}
	}
	
	private void enableRunButton() {
		this.runItem.setEnabled(true);
	}
	private void disableRunButton() {
		this.runItem.setEnabled(false);
	}
	
	/**
	 * If the controller returns null, the button and revert state stay as they were. Otherwise run
	 * is disabled until onExportDone or onExportFailed, and the preview switches to the live
	 * export log.
	 */
	final void runExport() {
		runningExport = this.controller.startExport(this.session, new ParentPanel2(this));
		if (runningExport == null) {
			return;
		}
		
		disableRunButton();
		clearRevertState();

		this.mappingPanel.showExportLog(this.runningExport.getRecordSession(), this.runningExport.getProgress(), true);
	}
	
	/**
	 * A null or empty list leaves revert disabled.
	 */
	private void setRevertScripts(List<SqlStatement> scripts) {
		this.revertMappings = scripts;
		this.revertItem.setEnabled(revertMappings != null && !revertMappings.isEmpty());
	}
	
	private void clearRevertState() {
		this.revertMappings = null;
		this.revertItem.setEnabled(false);
	}
	
	/**
	 * A server export is undone by running the statements against the target database; a file
	 * export instead writes them to a script file.
	 */
	final void revertExport() {
		if (this.session.getSettings().isExportToServer()) {
			revertLiveExport();
		} else {
			writeRevertScriptFile();
		}
	}
	/**
	 * The script path is derived from the export file: in directory "/out", "dump.sql" becomes
	 * "/out/dump_revert.sql", and "dump.txt" becomes "/out/dump.txt_revert".
	 */
	private void writeRevertScriptFile() {
		ExportSettings settings = this.session.getSettings();
		String filename = this.session.getTargetFileName();
		String path = settings.getTargetDirectory();
		File target = new File(path, filename);
		String result = target.getPath();
		if (result.endsWith(".sql")) {
			result = result.substring(0, result.lastIndexOf('.')) + "_revert.sql";
		} else {
			result = result + "_revert";
		}
		
		// Copied before clearRevertState nulls the field; the revert button is enabled only when
		// the field holds statements.
		final List<SqlStatement> scripts = new ArrayList<>(this.revertMappings);
		clearRevertState();
		
		final File outputFile = new File(result);
		final PrintStream ps;
		try {
			// Opened on the UI thread, so a missing or unwritable location is reported at once and
			// nothing else happens.
			final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
			ps = new PrintStream(bos);
		} catch (FileNotFoundException e) {
			MessageDialogs.showWarningWithThrowable(getShell(), "Error", "The revert script target file could not be opened for writing.", e);
			return;
		}
		
		// PrintStream swallows IOExceptions, so checkError after writing is the only sign of
		// failure. Dialogs are posted back to the UI thread, and the stream is closed in finally.
		new NamedThread(() -> {
			try {
				for (SqlStatement statement : scripts) {
					ps.println(statement.toSqlString());
				}
				
				String absolutePath = outputFile.getAbsolutePath();
				if (ps.checkError()) {
					SwtUtils.asyncExec(this, () -> {
						MessageDialogs.showWarningMessage(getShell(), "Writing Revert Export Script Failed",
							"An error occurred while writing to file:\n\n'" + absolutePath + "'");
					});
				} else {
					SwtUtils.asyncExec(this, () -> {
						MessageDialogs.showInfoMessage(getShell(), "Writing Revert Export Script Finished",
							"The revert export script has been written to:\n\n'" + absolutePath + "'");
					});
				}
			} finally {
				ps.close();
			}
		}, "Migration To SQL: Write Revert Script File").start();
	}
	/**
	 * Returns silently without a target database, then asks for confirmation before taking and
	 * clearing the statements.
	 */
	private void revertLiveExport() {
		SqlDatabase database = getDatabase();
		if (database == null) {
			return;
		}
		
		if (!MessageDialogs.confirmOk(getShell(), "Revert Export To Server", "Do you want to delete all tables created with the last live export?")) {
			return;
		}

		final List<SqlStatement> scripts = new ArrayList<>(this.revertMappings);
		clearRevertState();
		
		final ProgressDialog progress = new ProgressDialog(this, getShell(), "Revert Export ...", null,
			"Deleting tables created with the last export ...", 2, new String[0], -1); 
		
		// Selects the target database by name before executing; the progress dialog is opened by a
		// posted task. Only SqlException is caught, and both outcomes close the progress dialog on
		// the UI thread.
		new NamedThread(() -> {
			try {
				database.useDatabase(this.session.getTargetDatabaseName());
				SwtUtils.asyncExec(this, (Runnable) progress::open);
				database.executeAll(scripts);
				SwtUtils.asyncExec(this, () -> {
					progress.close();
					MessageDialogs.showInfoMessage(getShell(), "Revert Export To Server Successful", "The last export was successfully reverted.");
				});
			} catch (SqlException e) {
				SwtUtils.asyncExec(this, () -> {
					progress.close();
					MessageDialogs.showWarningWithThrowable(getShell(), "Revert Export To Server Failed", "Reverting the last export failed with an error.", e);
				});
			}
		}, "Migration To SQL: Revert Live Export").start();
	}

	/**
	 * Each top-level mapping is refreshed individually only when the viewer input is a
	 * TableMapping array; the whole viewer and the preview are refreshed in every case.
	 */
	public void refreshMappingTree() {
		Object toplevel = this.mappingTree.getViewer().getInput();
		if (toplevel instanceof TableMapping[]) {
			for (TableMapping mapping : (TableMapping[]) toplevel) {
				this.mappingTree.refreshMapping(mapping);
			}
		}
		this.mappingTree.getViewer().refresh(true);
		this.mappingPanel.reload(false, true);
	}

	@Override
	public boolean canClose(boolean b) {
		return true;
	}
}
