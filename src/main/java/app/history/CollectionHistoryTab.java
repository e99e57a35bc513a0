/*
 * Shows the change history recorded for one database collection in a tab, and lets the user
 * restore, remove or clear its entries. The main page, built by initialize, pairs a table of
 * history rows read from a HistoryService with a lower pipeline bar that holds a documents panel
 * and a restore-conflicts panel. Selecting a row loads its details into whichever panel is
 * visible. Conflict specs computed by either panel, by selection loading or by a restore are
 * cached per request id in conflictInfo until refreshAll clears them. A restore runs through
 * restoreRunner, first computing conflicts in a RestoreTask when they are unknown, and a
 * successful restore deletes the history entry. A tab rebuilt from saved state first shows a
 * message page in the StackLayout, and builds the main page only when reload is called with a
 * connection.
 */
package app.history;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.ObjectType;
import app.eldanex.gui.StyledLabels;
import app.eldanex.gui.TooltipOwner;
import t3.eldanex.gui.tabs.TabInfo;
import app.evnorio.DiffRecord;
import app.evnorio.DiffRowBase;
import t3.compare.model.FieldMode;
import app.evnorio.FieldFilters;
import t3.history.BackgroundRunner;
import t3.history.ConflictSet;
import t3.history.gui.panels.DocumentsPanel;
import app.restore.conflicts.RestoreConflictsPanel;
import t3.capture.ActionType;
import t3.capture.RequestId;
import t3.history.conflicts.ConflictsSpec;
import t3.history.restore.RequestBuilder;
import t3.history.restore.RestoreTask;
import t3.history.storage.access.store.HistoryStorage;
import t3.history.storage.access.tracking.DeleteTracker;
import t3.history.storage.entries.HistoryEntry;
import t3.history.storage.service.HistoryException;
import t3.history.storage.service.HistoryService;
import app.utils.CloseGuard;
import app.utils.Localizer;
import app.utils.RecordType;
import app.utils.SearchOptions;
import app.utils.TabRecorder;
import app.utils.UserCanceledException;
import t3.utils.connections.CollectionSource;
import app.utils.connman.Connection;
import t3.history.restore.ConflictStatus;
import app.utils.connman.ProgressDialog;
import app.utils.docsview.DocsTableViewer;
import app.utils.docsview.FocusHighlighter;
import app.utils.gui.GridLayouts;
import app.utils.gui.ViewerEditorActivation;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.ContainerNode;
import t3.utils.keybinding.KeyListeners;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.telemetry.Telemetry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.PipelineBar;
import t3.utils.widgets.SplitContainer;
import t3.utils.swt.SwtUtils;
import t3.utils.widgets.TabLifecycle;
import t3.utils.swt.WidgetFactory2;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab2;

/**
 * Closing is vetoed through canClose and confirmClose, and state is persisted through saveState
 * together with the package-private TabState constructor at the end of the class.
 */
public class CollectionHistoryTab extends DocumentTab2 implements TabInfo, TabLifecycle, CloseGuard, Persistable {
  private final String database;
  /**
   * History rows backing the table. setInput hands this same list to the viewer, so reloadEntries
   * refills it in place and refreshes rather than setting a new input. updateButtons reads whether
   * it is empty.
   */
  private final List entries = new ArrayList<>();
  /**
   * Per-request cache of conflict specs. Both lower panels' conflict listeners, selection loading
   * and the restore flow fill it. restoreDocuments needs an entry here for rows whose status is
   * CONFLICTS_EXIST, and refreshAll clears it.
   */
  final InputAction conflictInfo;
  private final CollectionSource connectionSource;
  /**
   * Switches the tab between the main page built in initialize and the message page of the
   * state-restoring constructor by changing topControl.
   */
  private final StackLayout pageLayout;
  private SplitContainer splitter;
  /**
   * Null for a tab restored from state until restoreConnection finds it. reload refuses to build
   * the main page while it is null.
   */
  Connection connection;
  private HistoryService historyService;
  /**
   * Runs the actual restore. While it is running, updateButtons disables the toolbar and closing
   * the tab asks for confirmation.
   */
  PromptContentFactory restoreRunner;
  String collectionName;
  ProgressDialog progressDialog;
  /**
   * Conflict computation for a restore whose status was NOT_DEFINED. A new selection, closing the
   * tab and the progress dialog's cancel all cancel it while it is unfinished.
   */
  RestoreTask restoreTask;
  private TooltipOwner connectionPanel;
  Table historyTable;
  DocsTableViewer tableViewer;
  PipelineBar tabFolder;
  ToolItem refreshItem;
  ToolItem restoreItem;
  private ToolItem removeItem;
  ToolItem emptyItem;
  Button reloadButton;
  DocumentsPanel documentsView;
  RestoreConflictsPanel conflictView;
  /**
   * Column currently sorting the table, or null when the table is unsorted. sortByColumn compares
   * against it to tell a click on a new column from a repeated click.
   */
  private TableColumn sortColumn;

  /**
   * The constructor builds the full page, which lists the entries as it is built.
   */
  public static CollectionHistoryTab create(Composite parent, ClosableTab tabItem, CollectionSource connectionSource, Connection connection, String databaseName, String collectionName) throws HistoryException, TimeoutException {
    // Exceptions from reading the history in initialize propagate to the caller; open handles them
    // by disposing the new tab item.
    return new CollectionHistoryTab(parent, tabItem, connectionSource, connection, databaseName, collectionName);
  }

  /**
   * Opens the history of the collection selected in the connection tree in the active tab area,
   * or brings its open history tab forward. Null when no collection is selected or it fails.
   */
  public static CollectionHistoryTab open(AppWindow window) {
    // When several collections are selected, only the first one is used.
    List<t3.utils.tree.CollectionTarget> selected = window.getTreePanel().getSelectedCollections();
    if (selected.isEmpty()) {
      MessageDialogs.showInfoMessage(AppWindow.getShell(), "Select collection", "Please select a collection in the connection tree in the left-hand pane.");
      return null;
    }
    t3.utils.tree.CollectionTarget target = selected.get(0);
    // An open tab matches on connection id, database name and collection name. Tabs without a
    // connection, such as ones still on a message page, never match.
    for (CollectionHistoryTab open : t3.store.history.HistoryRegistry.getAll()) {
      if (open.connection != null && open.connection.getId().equals(target.getConnection().getId()) && target.getDatabaseName().equals(open.getDatabaseName()) && target.getName().equals(open.getCollectionName())) {
        open.getTabItem().getParent().setSelection(open.getTabItem());
        return open;
      }
    }
    t3.utils.swt.tabs.TabManager tabs = window.getTabFolder();
    t3.utils.swt.tabs.TabContainer container = tabs.getActiveContainer();
    // The tab item exists before the tab so the constructor can set its control and text. If
    // construction throws, the catch below disposes it so no empty tab is left behind.
    ClosableTab item = tabs.createTab(container);
    item.setShowClose(true);
    try {
      CollectionHistoryTab tab = create(container, item, window.getMongoApp(), target.getConnection(), target.getDatabaseName(), target.getName());
      // The item is added to the manager only after the tab was fully built.
      tabs.addTab(item);
      return tab;
    } catch (HistoryException | TimeoutException | RuntimeException e) {
      item.dispose();
      MessageDialogs.showThrowableDialog(AppWindow.getShell(), "Error", e);
      return null;
    }
  }

  /**
   * Builds only a message page, with no connection, history service, table or toolbar; the shared
   * flag picks which message is shown. It sets the tab text itself because initialize does not run
   * on this path.
   */
  private CollectionHistoryTab(Composite parent, ClosableTab tabItem, CollectionSource connectionSource, String databaseName, String collectionName, boolean shared) {
    super(parent, 0, null);
    this.database = databaseName;
    this.collectionName = collectionName;
    this.connectionSource = connectionSource;
    this.conflictInfo = new InputAction();
    tabItem.setText("Collection History");
    this.pageLayout = new StackLayout();
    this.setLayout(pageLayout);
    if (shared) {
      this.showSharedMessage();
    } else {
      this.showSessionRestoreMessage();
    }
  }

  /**
   * Builds the full working page through initialize. The StackLayout must be installed first,
   * because initialize makes the page its top control.
   */
  private CollectionHistoryTab(Composite parent, ClosableTab tabItem, CollectionSource connectionSource, Connection connection, String databaseName, String collectionName) throws TimeoutException, HistoryException {
    super(parent, 0, connection);
    this.connection = connection;
    this.database = databaseName;
    this.collectionName = collectionName;
    this.connectionSource = connectionSource;
    this.conflictInfo = new InputAction();
    this.pageLayout = new StackLayout();
    this.setLayout(pageLayout);
    this.initialize(tabItem, connectionSource, connection, databaseName);
  }

  @Override
  public boolean canClose() {
    // confirmClose sets options.enabled to veto the close, so the result is its negation. With a
    // restore running and the user declining the prompt, enabled becomes true and canClose returns
    // false.
    SearchOptions options = new SearchOptions();
    this.confirmClose(options);
    return !options.enabled;
  }

  @Override
  public void confirmClose(SearchOptions options) {
    // A restore counts as in progress while the conflict task is unfinished or the runner is
    // running. With neither, closing is never vetoed.
    if (this.restoreTask != null && !this.restoreTask.isDone() || this.restoreRunner != null && this.restoreRunner.isRunning()) {
      boolean confirmed = MessageDialogs.confirmWithPrompt(this.getShell(), "Close tab", "A document restore operation is currently running.\n\nDo you want to interrupt it and close the tab?", "Interrupt and Close");
      // On confirmation, both the conflict task and the runner are stopped before the tab is
      // allowed to close.
      if (confirmed) {
        if (this.restoreTask != null && !this.restoreTask.isDone()) {
          this.restoreTask.cancel();
        }

        if (this.restoreRunner.isRunning()) {
          this.restoreRunner.interrupt();
        }
      }

      options.enabled = !confirmed;
    } else {
      options.enabled = false;
    }

  }

  @Override
  protected void recordOpen() {
    var tabItem = getTabItem();
    // Nothing is recorded once the tab item is disposed.
    if (SwtUtils.isDisposed(tabItem)) return;

    TabRecorder.record(tabItem, RecordType.COLLECTION_HISTORY, StyledLabels.databaseLabel(this.connection, this.database), StyledLabels.collectionLabel(this.connection, this.database, this.collectionName));
  }

  @Override
  public Color getColor() {
    // A tab restored from state has no connection until restoreConnection finds one, so it gets no
    // colour.
    if (connection == null) {
      return null;
    }
    // A colour set for this collection's history tab wins. Otherwise the collection's own colour
    // is used, looked up under the system or the regular collections group as
    // Connection.isSystemNamespace decides.
    Color color = connection.getColors().colorFor(this.getDatabaseName(), this.getCollectionName(),
        "$CollectionHistory");
    if (color != null) {
      return color;
    }
    return connection.getColors().colorFor(this.getDatabaseName(),
        Connection.isSystemNamespace(this.getDatabaseName(), this.getCollectionName()) ? "$System" : "$Collections",
        this.getCollectionName());
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public String getDatabaseName() {
    return this.database;
  }

  @Override
  public String getCollectionName() {
    return this.collectionName;
  }

  @Override
  public void onCollectionRenamed(Connection renamedConnection, ContainerNode database, CollectionNode collection, String newName) {
    // Rename events can still arrive after the tab has been disposed.
    if (SwtUtils.isDisposed(this)) {
      return;
    }
    // The rename applies only when the connection id, database name and current collection name
    // all match. recordOpen runs either way, so the recorded labels are refreshed.
    if (renamedConnection != null && database != null && collection != null && this.getCollectionName() != null && this.connection.getId().equals(renamedConnection.getId()) && this.getDatabaseName().equals(database.getName()) && this.getCollectionName().equals(collection.getName())) {
      this.collectionName = newName;
      this.connectionPanel.setTitle(newName);
      this.connectionPanel.layout(true, true);
      this.updateTitle();
    }
    this.recordOpen();
  }

  @Override
  public Connection getConnection() {
    return this.connection;
  }

  @Override
  public TabDescriptorBase saveState() {
    // Stores the fields as a nested map plus the connection id as a string. The TabState
    // constructor reads them back under CollectionHistoryTabState.databaseName, .collectionName,
    // .isConnectionShared and sourceConnectionId, and restoreConnection parses that id as a UUID.
    TabState fm = new TabState();
    fm.put("CollectionHistoryTabState", this.toMap());
    fm.put("sourceConnectionId", this.connection.getId().toString());
    return fm;
  }

  private void createConnectionBar(Composite parent) {
    Composite c = new Composite(parent, 0);
    c.setLayout(GridLayoutBuilder.createSpaced().spacing(8, 5).build());
    c.setLayoutData(GridDataBuilder.create().align(4, 4).grab(true, false).build());
    // onCollectionRenamed retitles the panel returned here.
    this.connectionPanel = TooltipOwner.create(c, this.connection, this.getDatabaseName(), this.getCollectionName(), ObjectType.COLLECTION, Optional.empty());
  }

  private void createToolbar(Composite parent) {
    Composite c = new Composite(parent, 0);
    c.setLayout(GridLayoutBuilder.createSpaced().spacing(0, 5).build());
    c.setLayoutData(GridDataBuilder.create().align(4, 16777216).span(1, 1).grab(true, false).build());
    Composite toolbar = new Composite(c, 0);
    toolbar.setLayoutData(GridDataBuilder.create().align(16384, 16777216).span(1, 1).grab(false, false).build());
    toolbar.setLayout(GridLayouts.columns(1));
    ToolBar tb = (ToolBar)WidgetFactory2.TOOLBAR_FACTORY.create(toolbar);
    tb.setLayoutData(GridDataBuilder.create().align(4, 16777216).grab(false, false).build());
    // Refresh starts enabled, while restore, remove and empty start disabled until updateButtons
    // sees entries and a selection.
    this.refreshItem = new ToolItem(tb, 8);
    this.refreshItem.setImage(IconRegistry.get(IconKey.Refresh));
    this.refreshItem.setText("Refresh");
    this.refreshItem.addSelectionListener(new RefreshListener(this));
    this.restoreItem = new ToolItem(tb, 8);
    this.restoreItem.setImage(IconRegistry.get(IconKey.Undo));
    this.restoreItem.setText("Restore documents");
    this.restoreItem.setEnabled(false);
    this.restoreItem.addSelectionListener(new RestoreListener(this));
    this.removeItem = new ToolItem(tb, 8);
    this.removeItem.setImage(IconRegistry.get(IconKey.Delete));
    this.removeItem.setText("Remove from history");
    this.removeItem.setEnabled(false);
    this.removeItem.addSelectionListener(new DeleteListener(this));
    this.emptyItem = new ToolItem(tb, 8);
    this.emptyItem.setImage(IconRegistry.get(IconKey.Broom));
    this.emptyItem.setText("Empty history for this collection");
    this.emptyItem.setEnabled(false);
    this.emptyItem.addSelectionListener(new CopyMode(this));
  }

  private void createHistoryTable(Composite parent) {
    Composite c = new Composite(parent, 2048);
    c.setLayoutData(GridDataBuilder.createFill().grab(true, true).build());
    // The table sits alone in its own composite because JFace's TableColumnLayout is set on the
    // table's parent composite.
    this.historyTable = (Table)WidgetFactory2.TABLE_FACTORY.create(c);
    this.historyTable.setLayoutData(GridDataBuilder.createFill().grab(true, true).build());
    this.tableViewer = new DocsTableViewer(this.historyTable);
    FocusHighlighter highlighter = new FocusHighlighter(this.tableViewer);
    TableViewerFocusCellManager focusCellManager = new TableViewerFocusCellManager(this.tableViewer, highlighter);
    this.tableViewer.install(focusCellManager);
    ViewerEditorActivation viewerEditorActivation = new ViewerEditorActivation(this.tableViewer);
    TableViewerEditor.create(this.tableViewer, focusCellManager, viewerEditorActivation, 40);
    // Each column gets its own label provider and a sort listener that receives the column, which
    // sortByColumn later compares with sortColumn.
    TableViewerColumn attributeColumn = new TableViewerColumn(this.tableViewer, 16384);
    attributeColumn.setLabelProvider(new ActionTypeLabelProvider(this));
    attributeColumn.getColumn().setText("Action type");
    attributeColumn.getColumn().setWidth(100);
    attributeColumn.getColumn().setResizable(true);
    attributeColumn.getColumn().addSelectionListener(new ActionTypeSortListener(this, attributeColumn));
    TableViewerColumn typeColumn = new TableViewerColumn(this.tableViewer, 16384);
    typeColumn.setLabelProvider(new CountLabelProvider(this));
    typeColumn.getColumn().setText("Count");
    typeColumn.getColumn().setWidth(100);
    typeColumn.getColumn().setResizable(true);
    typeColumn.getColumn().addSelectionListener(new CountSortListener(this, typeColumn));
    TableViewerColumn patternColumn = new TableViewerColumn(this.tableViewer, 16384);
    patternColumn.setLabelProvider(new ConfigTreeView(this));
    patternColumn.getColumn().setText("Change performed on");
    patternColumn.getColumn().setWidth(500);
    patternColumn.getColumn().setResizable(true);
    patternColumn.getColumn().addSelectionListener(new TreeSectionBuilder(this, patternColumn));
    TableViewerColumn tableViewerColumn = new TableViewerColumn(this.tableViewer, 16384);
    tableViewerColumn.setLabelProvider(new SizeLabelProvider(this));
    tableViewerColumn.getColumn().setText("Size");
    tableViewerColumn.getColumn().setWidth(500);
    tableViewerColumn.getColumn().setResizable(true);
    tableViewerColumn.getColumn().addSelectionListener(new OptionsPanelBase(this, tableViewerColumn));
    TableColumnLayout tableColumnLayout = new TableColumnLayout();
    // Weights 1:1:2:2 with minimum widths 100, 100, 500 and 500. In a 3000 pixel wide table the
    // columns get 500, 500, 1000 and 1000 pixels, and no column shrinks below its minimum.
    tableColumnLayout.setColumnData(attributeColumn.getColumn(), new ColumnWeightData(1, 100));
    tableColumnLayout.setColumnData(typeColumn.getColumn(), new ColumnWeightData(1, 100));
    tableColumnLayout.setColumnData(patternColumn.getColumn(), new ColumnWeightData(2, 500));
    tableColumnLayout.setColumnData(tableViewerColumn.getColumn(), new ColumnWeightData(2, 500));
    c.setLayout(tableColumnLayout);
    this.tableViewer.setContentProvider(new ResultsPanel2(this));
    // Selecting a history entry loads its details into the currently visible lower panel
    this.tableViewer.addSelectionChangedListener(event -> {
      // Details load only when the viewer reports itself active and something is selected. Every
      // path ends in updateButtons.
      if (this.tableViewer.isActive() && !this.tableViewer.getSelection().isEmpty()) {
        // A new selection abandons any unfinished conflict computation started by an earlier
        // restore.
        if (this.restoreTask != null && !this.restoreTask.isDone()) {
          this.restoreTask.cancel();
        }

        HistoryRow row = (HistoryRow)this.tableViewer.getStructuredSelection().getFirstElement();
        Control selectedTab = this.tabFolder.getSelection().getControl();
        if (selectedTab instanceof DocumentsPanel docPanel) {
          // Delete entries are shown through delete and Update entries through an asynchronous
          // restore; any other action type leaves the panel as it was.
          if (row.historyEntry.getActionType() == ActionType.Delete) {
            BackgroundRunner.run(() -> docPanel.delete(row.historyEntry.getRequestId()), this.getShell());
          } else if (row.historyEntry.getActionType() == ActionType.Update) {
            BackgroundRunner.run(() -> docPanel.restore(row).handle((r, ex) -> {
              // The result is handed back to the UI thread and dropped if the tab was disposed
              // meanwhile. A user cancel is not reported as an error.
              SwtUtils.runOnUi(() -> {
                if (!SwtUtils.isDisposed(this)) {
                  if (ex != null) {
                    if (!(ex instanceof UserCanceledException)) {
                      MessageDialogs.showThrowableDialog(this.getShell(), "Error", ex);
                    }
                  } else {
                    docPanel.finishRestore(r, row);
                  }

                  this.updateButtons();
                }
              });
              return null;
            }), this.getShell());
          }
        } else if (selectedTab instanceof RestoreConflictsPanel panel) {
          this.updateButtons();
          RequestId requestId = row.historyEntry.getRequestId();
          // A spec already cached in conflictInfo is shown at once. Otherwise it is loaded in the
          // background, cached, then shown.
          Optional<ConflictsSpec> conflicts = this.conflictInfo.find(requestId);
          if (conflicts.isPresent()) {
            panel.showConflicts((ConflictsSpec)conflicts.get(), row);
            this.updateButtons();
          } else {
            BackgroundRunner.run(() -> panel.loadConflicts(row).handle((r, ex) -> {
              SwtUtils.runOnUi(() -> {
                if (!SwtUtils.isDisposed(this)) {
                  if (ex != null) {
                    if (!(ex instanceof UserCanceledException)) {
                      MessageDialogs.showThrowableDialog(this.getShell(), "Error", ex);
                    }
                  } else {
                    this.conflictInfo.put(r);
                    panel.showConflicts(r, row);
                  }

                  this.updateButtons();
                }
              });
              return null;
            }), this.getShell());
          }
        }
      }

      this.updateButtons();
    });
    Menu menu = new Menu(this.historyTable);
    menu.addMenuListener(new HistoryMenuListener(this, menu));
    ShortcutTable shortcuts = new ShortcutTable();
    // Each shortcut is enabled only while the matching toolbar item is, so keyboard and toolbar
    // follow the same rules from updateButtons.
    shortcuts.bindAction(ShortcutAction.MAIN_MENU_VIEW_REFRESH_VIEW).enabledWhen(() -> {
      return this.refreshItem.getEnabled();
    }).onTrigger(this::refreshAll);
    shortcuts.bindKey(13).enabledWhen(() -> {
      return this.restoreItem.getEnabled();
    }).onTrigger(() -> {
      // The restore shortcut runs restoreDocuments through BackgroundRunner, which also receives
      // the shell.
      BackgroundRunner.run(() -> {
        this.restoreDocuments();
      }, this.getShell());
    });
    shortcuts.bindAction(ShortcutAction.GENERAL_REMOVE_ITEM).enabledWhen(() -> {
      return this.removeItem.getEnabled();
    }).onTrigger(this::removeSelected);
    shortcuts.bindAccelerator(131072, 127).enabledWhen(() -> {
      return this.emptyItem.getEnabled();
    }).onTrigger(this::emptyHistory);
    KeyListeners.attachTo(this.historyTable, shortcuts);
    this.historyTable.setMenu(menu);
    // The viewer is given the entries list itself and then filled. Filling needs historyService,
    // which initialize creates before calling this method.
    this.tableViewer.setInput(this.entries);
    this.reloadEntries();
  }

  void sortByColumn(TableViewerColumn column, Comparator comp) {
    TableColumn columnItem = column.getColumn();
    // A new column starts sorting with the direction derived from 128 and a ColumnComparator
    // wrapping the given comparator.
    if (columnItem != this.sortColumn) {
      this.historyTable.setSortDirection(SwtUtils.toSwtDirection(128));
      this.historyTable.setSortColumn(columnItem);
      this.tableViewer.setComparator(new ColumnComparator(this, comp));
      this.sortColumn = columnItem;
    } else {
      // Clicking the same column again cycles the direction; the unsorted state drops the comparator
      int oldDir = SwtUtils.fromSwtDirection(SwtUtils.toSwtDirection(this.historyTable.getSortDirection()));
      this.historyTable.setSortDirection(SwtUtils.toSwtDirection(oldDir));
      // Once the cycle reaches the direction derived from 0, the sort column, comparator and
      // sortColumn are cleared, so rows fall back to the order of the entries list.
      if (this.historyTable.getSortDirection() == SwtUtils.toSwtDirection(0)) {
        this.historyTable.setSortColumn(null);
        this.tableViewer.setComparator(null);
        this.sortColumn = null;
      }
    }

    // Refreshes in every case so the new comparator or direction takes effect.
    this.tableViewer.refresh();
  }

  private void createCollectionArea(Composite parent) {
    Composite c = new Composite(parent, 0);
    c.setLayoutData(GridDataBuilder.createFill().grab(true, true).build());
    c.setLayout(GridLayoutBuilder.createLayout().margins(8, 8, 0, 8).build());
    this.tabFolder = SwtUtils.createPipelineBar(c);
    this.tabFolder.setLayoutData(GridDataBuilder.createFill().grab(true, true).build());
    this.tabFolder.addSelectionListener(new TabSelectionListener(this));
    // The documents panel receives historyService, so the service must exist before this runs;
    // initialize creates it first.
    this.documentsView = new DocumentsPanel(this.tabFolder, 0, this.connection, this.database, this.historyService,
        this.collectionName, this.getTabItem());
    // Conflicts found by either panel are cached by request id, where selection loading and
    // restoreDocuments look them up.
    this.documentsView.addConflictListener((requestId) -> {
      this.conflictInfo.put(requestId);
    });
    this.conflictView = new RestoreConflictsPanel(this.tabFolder, 0, this.connection, this.database,
        this.collectionName, this.getTabItem());
    this.conflictView.addConflictListener((requestId) -> {
      this.conflictInfo.put(requestId);
    });
    // The toolbar state is recomputed whenever the conflicts panel refreshes.
    this.conflictView.addRefreshListener(() -> {
      this.updateButtons();
    });
  }

  private void reloadView() {
    // Only the lower panel currently selected in the pipeline bar is reloaded.
    Control selectedTab = this.tabFolder.getSelection().getControl();
    if (selectedTab instanceof DocumentsPanel docPanel) {
      docPanel.reloadView();
    } else if (selectedTab instanceof RestoreConflictsPanel conflictPanel) {
      conflictPanel.reloadView();
    }

  }

  final void updateButtons() {
    // Example: with rows present, nothing selected and no restore running, restore and remove are
    // disabled while empty and refresh are enabled. While the runner runs, all four are disabled.
    boolean empty = this.entries.isEmpty();
    boolean hasSelected = !this.tableViewer.getSelection().isEmpty();
    boolean isRunning = this.restoreRunner != null && this.restoreRunner.isRunning();
    this.restoreItem.setEnabled(!empty && hasSelected && !isRunning);
    this.removeItem.setEnabled(!empty && hasSelected && !isRunning);
    this.emptyItem.setEnabled(!empty && !isRunning);
    this.refreshItem.setEnabled(!isRunning);
  }

  private void reloadEntries() {
    // The list is cleared before reading, so a failed read leaves the table empty rather than
    // showing old rows.
    this.entries.clear();

    try {
      List<HistoryEntry> res = this.historyService.listEntries(this.collectionName);

      for (HistoryEntry entry : res) {
        this.entries.add(new HistoryRow(this, entry));
      }
    } catch (HistoryException e) {
      // Error dialogs and the refresh are posted with runOnUi, since deleteEntry reaches this
      // method from restore completion callbacks.
      SwtUtils.runOnUi(() -> {
        MessageDialogs.showThrowableDialog(this.getShell(), "Error", e);
      });
    }

    SwtUtils.runOnUi(() -> {
      // The tab may be disposed before the posted refresh runs.
      if (!SwtUtils.isDisposed(this)) {
        this.tableViewer.refresh();
        this.updateButtons();
      }
    });
  }

  private void deleteEntry(RequestId requestId) {
    try {
      // A failed removal is reported, but the list is reloaded anyway, so the table shows whatever
      // storage now holds.
      this.historyService.removeEntry(this.collectionName, requestId);
    } catch (HistoryException e) {
      SwtUtils.runOnUi(() -> {
        MessageDialogs.showThrowableDialog(this.getShell(), "Error", e);
      });
    }

    this.reloadEntries();
  }

  final void refreshAll() {
    this.reloadEntries();
    Control selectedTab = this.tabFolder.getSelection().getControl();
    if (selectedTab instanceof DocumentsPanel) {
      ((DocumentsPanel)selectedTab).reloadView();
    } else if (selectedTab instanceof RestoreConflictsPanel) {
      ((RestoreConflictsPanel)selectedTab).reloadView();
    }

    // Cached conflict specs are dropped after the reload, so the next selection or restore
    // computes them again against current data.
    this.conflictInfo.clear();
  }

  final void removeSelected() {
    // Blocked while DeleteTracker reports a delete running for this collection name.
    if (this.isDeleteInProgress()) {
      this.showOperationError();
    } else {
      String title = "Remove from history";
      String message = "This action will permanently delete the selected history entry.\n\nAre you sure you want to proceed?";
      if (!MessageDialogs.confirmYesNo(this.getShell(), title, message)) {
        return;
      }

      // The selection is read after confirmation. Only the first selected row is removed, and
      // nothing happens when no row is selected.
      TableItem[] selectedItems = this.historyTable.getSelection();
      if (selectedItems.length == 0) {
        return;
      }

      HistoryRow row = (HistoryRow)selectedItems[0].getData();
      this.deleteEntry(row.historyEntry.getRequestId());
      this.reloadEntries();
      this.reloadView();
    }
  }

  final void emptyHistory() {
    if (this.isDeleteInProgress()) {
      this.showOperationError();
    } else {
      String title = "Empty history for this collection";
      String message = "Are you sure you want to permanently clear all history items for this collection?\n\nThis action cannot be undone.";
      if (!MessageDialogs.confirmYesNo(this.getShell(), title, message)) {
        return;
      }

      // The clear runs in the background only when rows are shown; the reload, panel reload and
      // button update below run either way.
      if (!this.entries.isEmpty()) {
        BackgroundRunner.run(() -> {
          this.historyService.clearEntries(this.collectionName);
        }, this.getShell());
      }

      this.reloadEntries();
      this.reloadView();
      this.updateButtons();
    }
  }

  final void restoreDocuments() throws HistoryException {
    if (this.isDeleteInProgress()) {
      this.showOperationError();
    } else {
      // The restore acts on the first selected row. Its count fills the confirmation: for 3 the
      // text reads "This will restore 3 " followed by Localizer.pluralize of "document" for 3.
      HistoryRow entryRow = (HistoryRow)this.getSelectedEntry();
      long docsCount = entryRow.historyEntry.getCount();
      String title = "Restore documents";
      String message = "This will restore " + docsCount + " " + Localizer.pluralize("document", docsCount) + ".\n\nWould you like to continue?";
      if (!MessageDialogs.askOkCancel(this.getShell(), title, message, "ddr_restore_documents")) {
        return;
      }

      Telemetry.INSTANCE.logCollectionHistoryRestoreOperationInit(docsCount);
      // The source and target records name the same connection, database and collection, with "{}"
      // for both string fields. They feed the diff row for the conflict request and the conflict
      // dialog.
      DiffRecord sourceRecord = new DiffRecord(this.connection.getId(), this.database, this.getCollectionName(), "{}", "{}");
      DiffRecord targetRecord = new DiffRecord(this.connection.getId(), this.database, this.collectionName, "{}", "{}");
      DiffRowBase diffRow = new DiffRowBase(sourceRecord, targetRecord, true, new FieldFilters(), FieldMode.ALL_FIELDS, new FieldFilters(), new FieldFilters());
      // Both handlers post to the UI thread, skip a disposed tab, re-enable the pipeline bar and
      // close the progress dialog. Success also reloads the visible panel.
      Runnable successHandler = () -> {
        SwtUtils.runOnUi(() -> {
          if (!SwtUtils.isDisposed(this)) {
            this.tabFolder.setEnabled(true);
            this.progressDialog.close();
            this.reloadView();
          }
        });
      };
      Consumer<Throwable> errHandler = (ex) -> {
        SwtUtils.runOnUi(() -> {
          if (!SwtUtils.isDisposed(this)) {
            this.tabFolder.setEnabled(true);
            this.progressDialog.close();
            // The handler looks for a user cancel as the cause of the reported throwable and shows
            // no error in that case.
            if (!(ex.getCause() instanceof UserCanceledException)) {
              MessageDialogs.showErrorWithThrowable(this.getShell(), "Operation failure.", "Document restore process failed.", ex);
            }
          }
        });
      };
      RequestId requestId = entryRow.historyEntry.getRequestId();
      ActionType actionType = entryRow.historyEntry.getActionType();
      if (entryRow.status == ConflictStatus.NOT_DEFINED) {
        // Conflicts are not known yet: compute them first, then ask the user only if there are any
        this.tabFolder.setEnabled(false);
        this.showRestoreProgress();
        // The spec is computed by a RestoreTask, and the result is cached in conflictInfo whether
        // or not it holds conflicts.
        ConflictsSpec ci = (new RequestBuilder()).diffRow(diffRow).connection(this.connection).requestId(requestId).actionType(actionType).build();
        this.restoreTask = new RestoreTask(ci);
        this.restoreTask.start().thenAccept((c) -> {
          ConflictSet conflicts = c.getConflicts();
          this.conflictInfo.put(c);
          if (!conflicts.isEmpty()) {
            SwtUtils.runOnUi(() -> {
              // The conflict dialog opens only while the tab's content area is visible. A result
              // of 0 from open starts the restore with the user's choices; any other result
              // re-enables the pipeline bar and closes the progress dialog.
              if (this.getTabItem().getContentArea().isVisible()) {
                HoverCanvas rc = new HoverCanvas(this.getShell(), this.getCollectionName(), this.connection, sourceRecord, targetRecord, c, this.getTabItem());
                if (rc.open() == 0) {
                  this.restoreRunner.start(actionType, requestId, rc.getMode(), rc.getFilter(), rc.getOptions(), rc.getTarget(), rc.getPolicy()).thenAccept((r) -> {
                    // After a successful restore the history entry is deleted, so the row is gone
                    // after the reload that deleteEntry performs.
                    this.deleteEntry(requestId);
                    successHandler.run();
                  }).exceptionally((ex) -> {
                    errHandler.accept(ex);
                    return null;
                  });
                } else {
                  this.tabFolder.setEnabled(true);
                  this.progressDialog.close();
                }
              } else {
                // Tab is hidden: defer the conflict dialog until it becomes visible
                PendingRestore action = new PendingRestore(this, sourceRecord, targetRecord, diffRow, conflicts, successHandler, errHandler, requestId, actionType);
                this.restoreRunner.setWaiting(true);
                this.restoreRunner.start(action);
              }

            });
          } else {
            // An empty conflict set starts the restore without asking the user.
            this.restoreRunner.start(requestId, actionType).thenAccept((r) -> {
              this.deleteEntry(requestId);
              successHandler.run();
            }).exceptionally((ex) -> {
              errHandler.accept(ex);
              return null;
            });
          }

        }).exceptionally((ex) -> {
          errHandler.accept(ex);
          return null;
        });
      } else if (entryRow.status == ConflictStatus.NO_CONFLICTS) {
        // The status is already known to be conflict-free, so the restore starts at once without
        // computing conflicts.
        this.tabFolder.setEnabled(false);
        this.showRestoreProgress();
        this.restoreRunner.start(requestId, actionType).thenAccept((r) -> {
          this.deleteEntry(requestId);
          successHandler.run();
        }).exceptionally((ex) -> {
          errHandler.accept(ex);
          return null;
        });
      } else if (entryRow.status == ConflictStatus.CONFLICTS_EXIST) {
        // Known conflicts need a cached spec. After refreshAll has cleared the cache, the user is
        // told to refresh and nothing runs.
        Optional<ConflictsSpec> conflicts = this.conflictInfo.find(requestId);
        if (conflicts.isEmpty()) {
          MessageDialogs.showInfoMessage(this.getShell(), "Stale data", "Current conflict resolution info is stale. You need to refresh it.");
          return;
        }

        ConflictsSpec ci = (ConflictsSpec)conflicts.get();
        HoverCanvas rc = new HoverCanvas(this.getShell(), this.getCollectionName(), this.connection, sourceRecord, targetRecord, ci, this.getTabItem());
        // In this branch, the progress dialog and the disabled pipeline bar start only after the
        // user confirms the dialog.
        if (rc.open() == 0) {
          this.tabFolder.setEnabled(false);
          this.showRestoreProgress();
          this.restoreRunner.start(actionType, requestId, rc.getMode(), rc.getFilter(), rc.getOptions(), rc.getTarget(), rc.getPolicy()).thenAccept((r) -> {
            this.deleteEntry(requestId);
            successHandler.run();
          }).exceptionally((ex) -> {
            errHandler.accept(ex);
            return null;
          });
        }
      }

      // Recomputes the toolbar after whichever branch ran, including the ones that returned
      // nothing to do.
      this.updateButtons();
    }
  }

  private void showRestoreProgress() {
    // A new progress dialog is created for each restore and parented to the splitter's parent. The
    // handlers close whichever dialog is current.
    this.progressDialog = new ProgressDialog(this.splitter.getParent());
    this.progressDialog.setTitle("Documents restoring");
    this.progressDialog.addCancelListener((event) -> {
      String title = "Interrupt restore operation";
      String message = "Interrupting the document restore operation will stop the running task. The documents that have\nalready been restored will not be rolled back, and the Collection History entry will be kept.\n\nDo you want to interrupt anyway?";
      // On confirmation, the conflict task and the runner are both stopped and the tab is made
      // usable again.
      if (MessageDialogs.confirmWithPrompt(this.getShell(), title, message, "Interrupt")) {
        if (this.restoreTask != null && !this.restoreTask.isDone()) {
          this.restoreTask.cancel();
        }

        this.restoreRunner.interrupt();
        this.tabFolder.setEnabled(true);
        this.progressDialog.close();
        this.updateButtons();
      }
    });
  }

  private boolean isDeleteInProgress() {
    // The check is made by collection name alone.
    return DeleteTracker.isDeleteRunning(this.collectionName);
  }

  private void showOperationError() {
    MessageDialogs.showInfoMessage(this.getShell(), "Operation Error", "Current operation can not be executed, because of ongoing 'delete' operation from the collection '" + this.collectionName + "'");
  }

  private HistoryRow getSelectedEntry() {
    TableItem[] selectedItems = this.historyTable.getSelection();
    // Returns the first selected row, or null when nothing is selected.
    return selectedItems.length == 0 ? null : (HistoryRow)selectedItems[0].getData();
  }

  private void initialize(ClosableTab tabItem, CollectionSource connectionSource, final Connection connection, String databaseName) throws TimeoutException, HistoryException {
    // Order matters here. historyService and restoreRunner are created before the table, whose
    // construction loads entries, and before the lower panels, which receive historyService. The
    // toolbar is built before the table because the shortcuts and updateButtons read its items.
    tabItem.setControl(this);
    tabItem.setText("Collection History");
    tabItem.addDisposeListener(new TabDisposeListener(this));
    this.recordOpen();
    // The tab stays registered with the cache store for its lifetime and is unregistered when this
    // composite is disposed.
    AppWindow.getInstance().getCacheStore().register(this);
    this.addDisposeListener((e) -> {
      AppWindow.getInstance().getCacheStore().unregister(this);
    });
    // History storage for this connection and database, with a timeout of 3 seconds passed to the
    // service.
    this.historyService = new HistoryService(new HistoryStorage(this.getConnection(), databaseName), 3L, TimeUnit.SECONDS);
    this.restoreRunner = new PromptContentFactory(this, connectionSource, connection, databaseName);
    Composite top = new Composite(this, 0);
    top.setLayout(GridLayoutBuilder.createLayout().margins(0, 0).build());
    this.createConnectionBar(top);
    SwtUtils.styleComposite(top);
    this.splitter = new SplitContainer(top, 512);
    this.splitter.setLayoutData(GridDataBuilder.createFill().align(4, 4).grab(true, true).build());
    this.splitter.setSashWidth(SwtUtils.scaled(8));
    Composite left = new Composite(this.splitter, 0);
    left.setLayoutData(GridDataBuilder.createFill().grab(true, true).build());
    left.setLayout(GridLayoutBuilder.createSpaced().margins(8, 8, 0, 0).build());
    this.createToolbar(left);
    this.createHistoryTable(left);
    this.createCollectionArea(this.splitter);
    // The table and the lower panels start with equal shares of the splitter.
    this.splitter.setWeights(new int[]{50, 50});
    connection.addListener(new ConnectionSelectionListener(this, connection));
    // Making the main page the top control replaces any message page shown before reload; the
    // message composite stays behind as a hidden child.
    this.pageLayout.topControl = top;
    this.layout(true, true);
    this.updateTitle();
  }

  private void showSharedMessage() {
    Composite c = new Composite(this, 0);
    c.setLayout(GridLayoutBuilder.createLayout().build());
    c.setLayoutData(GridDataBuilder.createFill().align(4, 4).grab(true, true).build());
    // Empty grabbing labels above and below the icon and text center them vertically.
    new Label(c, 0).setLayoutData(GridDataBuilder.createFill().align(4, 4).grab(true, true).build());
    Label infoIcon = new Label(c, 0);
    infoIcon.setImage(IconRegistry.get(IconKey.Info));
    GridDataFactory.fillDefaults().align(16777216, 16777216).grab(false, false).applyTo(infoIcon);
    Label textArea = new Label(c, 64);
    textArea.setLayoutData(GridDataBuilder.createFill().align(16777216, 16777216).grab(true, false).build());
    textArea.setAlignment(16777216);
    textArea.setText("Collection History is not available for shared connections.");
    textArea.pack();
    c.layout();
    this.pageLayout.topControl = c;
    new Label(c, 0).setLayoutData(GridDataBuilder.createFill().align(4, 4).grab(true, true).build());
  }

  private void showSessionRestoreMessage() {
    Composite c = new Composite(this, 0);
    c.setLayout(GridLayoutBuilder.createLayout().build());
    c.setLayoutData(GridDataBuilder.createFill().align(4, 4).grab(true, true).build());
    // Same centering as the shared-connection page, with a reload button added under the text.
    new Label(c, 0).setLayoutData(GridDataBuilder.createFill().align(4, 4).grab(true, true).build());
    Label infoIcon = new Label(c, 0);
    infoIcon.setImage(IconRegistry.get(IconKey.Info));
    GridDataFactory.fillDefaults().align(16777216, 16777216).grab(false, false).applyTo(infoIcon);
    Label textArea = new Label(c, 64);
    textArea.setLayoutData(GridDataBuilder.createFill().align(16777216, 16777216).grab(true, false).build());
    textArea.setAlignment(16777216);
    textArea.setText("Session restore did not save the results of the current Collection History as the original data set may be too large or outdated. You may reload this Collection History again to display updated results.");
    textArea.pack();
    this.reloadButton = new Button(c, 8);
    this.reloadButton.setLayoutData(GridDataBuilder.create().grab(true, false).align(16777216, 16777216).build());
    this.reloadButton.setText("Reload Collection History");
    this.reloadButton.setEnabled(true);
    this.reloadButton.addSelectionListener(new ReloadListener(this));
    c.layout();
    this.pageLayout.topControl = c;
    new Label(c, 0).setLayoutData(GridDataBuilder.createFill().align(4, 4).grab(true, true).build());
  }

  final void reload() throws TimeoutException, HistoryException, IllegalStateException {
    // A tab from saved state gets its connection from restoreConnection; without one there is
    // nothing to read history from.
    if (this.connection == null) {
      throw new IllegalStateException("Mongo connection is not ready yet.");
    } else {
      // Builds the main page on this same composite and tab item, reusing the saved database and
      // connection source.
      this.initialize(this.getTabItem(), this.connectionSource, this.connection, this.database);
    }
  }

  private Map toMap() {
    // LinkedHashMap keeps the saved keys in insertion order.
    Map m = new LinkedHashMap();
    m.put("databaseName", this.database);
    m.put("collectionName", this.collectionName);
    // Without a connection, the tab is saved as not shared.
    m.put("isConnectionShared", this.connection != null ? ConnectionHelper.isShared(this.connection.getId()) : false);
    return m;
  }

  private Connection restoreConnection(TabDescriptorBase state, String key) {
    // The stored id must be a UUID string as written by saveState; UUID.fromString throws
    // otherwise.
    UUID uuid = UUID.fromString((String)state.get(key));
    // Tabs are restored before any connection is reopened, so the tab opens it (one connection shared by the restored tabs on it).
    Connection connection = AppWindow.getInstance().getMongoApp().findConnection(uuid, true);
    if (connection != null) {
      return connection;
    } else {
      this.showConnectionError();
      return null;
    }
  }

  CollectionHistoryTab(TabState fm, ComponentParams ut) throws HistoryException, TimeoutException {
    // Always starts on a message page: the shared flag from state selects the shared-connection
    // notice, otherwise the reload prompt is shown. A missing flag counts as not shared.
    this((Composite)ut.get("parent"),
        (ClosableTab)ut.get("tabItem"),
        AppWindow.getInstance().getMongoApp(),
        (String)fm.get("CollectionHistoryTabState.databaseName"),
        (String)fm.get("CollectionHistoryTabState.collectionName"),
        (Boolean)fm.getOrDefault("CollectionHistoryTabState.isConnectionShared", false));
    // The connection is looked up only after the message page is built. runSafely wraps the
    // lookup, which may leave connection null.
    this.runSafely(() -> this.connection = this.restoreConnection(fm, "sourceConnectionId"));
    this.layout(true, true);
  }
}
