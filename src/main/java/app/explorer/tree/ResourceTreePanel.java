/*
 * Builds the right-click menus for the resource tree and runs the action the user picks, covering
 * bookmarks and query folders, tasks, local and remote connections, shared-connection folders,
 * shared folders and invites. populateMenu stores the menu and hands the clicked item to a
 * TreeSectionBuilder made around this panel, through the item's accept method; the package-private
 * add*Menu methods each fill the menu for one kind of node. Most actions first pass an
 * AppRuntime.promptForFeature gate, then load the backing resource through an asynchronous getter,
 * and return to the display thread with SwtUtils.runOnDisplay before they open dialogs.
 * updateSelection recomputes two cached selection values that the public getters expose.
 * Shared-folder and git calls run through CompletableFuture.supplyAsync and report their outcome
 * back on the UI thread.
 */
package app.explorer.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.common.licensing.importdialog.LicenseGate;
import app.eldanex.gui.AppWindow;
import app.eldanex.gui.MenuUtils;
import t3.eldanex.gui.bookmark.BookmarkAddDialog;
import t3.eldanex.gui.bookmark.BookmarkOpenDialog;
import t3.eldanex.gui.store.FolderRegistry;
import t3.eldanex.gui.sqltab.SqlTab;
import t3.eldanex.mongodb.app.Studio3TLauncher;
import t3.git.GitRemote;
import t3.git.GitRepository;
import t3.git.GitService;
import t3.domain.ItemCount;
import sharing.QueryResource;
import t3.sharing.ShareableResource;
import sharing.model.FolderRepository;
import t3.sharing.ui.InviteReviewDialog;
import t3.sharing.invites.InviteService;
import t3.sharing.ui.access.FolderAccessDialog;
import t3.sharing.ui.share.ShareResourceDialog;
import t3.veltavio.connection.DatabaseConnection;
import t3.task.ContextEntry;
import t3.task.TaskRepository;
import t3.task.ui.TaskTabState;
import t3.tasks.model.TaskState;
import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionOperation;
import app.utils.connman.GitConnectionManager;
import app.utils.connman.SettingsItem;
import t3.utils.connman.store.SettingsStore;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.TextInputDialog;
import t3.utils.gui.theming.Theme;
import t3.utils.bookmarks.BookmarkSaveStatus;
import t3.utils.bookmarks.HistoryAction;
import t3.utils.bookmarks.QueryFolderActions;
import t3.utils.bookmarks.QueryOpenSource;
import t3.utils.bookmarks.QueryTabType;
import t3.utils.queries.saved.bookmarks.dialogs.BookmarkEditDialog;
import t3.utils.queries.saved.bookmarks.dialogs.RenameFolderDialog;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.telemetry.Telemetry;

/**
 * Resource tree panel with context menus for tasks, query folders,
 * shared folders (team sharing) and connection folders.
 */
public class ResourceTreePanel extends BaseTreePanel {

  /**
   * Holds the menu passed to the latest populateMenu call and is replaced on every call; it has
   * package visibility, so other classes in this package can read it.
   */
  Menu contextMenu;
  /**
   * Set by updateSelection only when exactly one tree item is selected and that item's data is a
   * HashedNode; otherwise null.
   */
  private HashedNode selectedSharedFolder;
  /**
   * Set by updateSelection from the first selected item only: true when its data is a ResourceItem
   * whose group node is a ContextItem.
   */
  private boolean gitItemSelected;

  public ResourceTreePanel(AppWindow theAppWindow, Composite aParent, Runnable aOnTreeEmptyRunnable) {
    super(theAppWindow, aParent, WidgetFactory2.RESOURCE_TREE);

    // Draws the themed "smooth-border" colour around the panel and falls back to the system gray
    // when the theme has no such colour; the four flags are passed through to SwtUtils.drawBorder
    // unchanged.
    this.addPaintListener(e -> SwtUtils.drawBorder(
        e.gc,
        this,
        Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)),
        true,
        false,
        false,
        false));

    // The tree-empty callback is not kept by this panel; it is only forwarded to the selection
    // handler together with the panel itself.
    tree.addSelectionListener(new TreeSelectionHandler(this, aOnTreeEmptyRunnable));

    TreeMenuSupport.install(tree);
  }

  public TreeRoot getTreeRoot() {
    return treeRoot;
  }

  public HashedNode getSelectedSharedFolder() {
    return this.selectedSharedFolder;
  }

  /**
   * @return true if the first selected item lies under a {@link ContextItem}
   */
  public boolean isGitItemSelected() {
    return this.gitItemSelected;
  }

  /**
   * Both cached values are reset before anything else, so a disposed tree or an empty selection
   * leaves gitItemSelected false and selectedSharedFolder null instead of stale values from an
   * earlier selection.
   */
  final void updateSelection() {
    this.gitItemSelected = false;
    this.selectedSharedFolder = null;

    if (SwtUtils.isDisposed(tree)) {
      return;
    }

    TreeItem[] selection = tree.getSelection();
    // Only selection[0] decides the git value: with three items selected and the first under a
    // ContextItem, the result is true whatever the other two are.
    if (selection.length >= 1) {
      Object itemData = selection[0].getData();
      if (itemData instanceof ResourceItem) {
        ResourceItem selectedItem = ((ResourceItem)itemData);
        this.gitItemSelected =
            selectedItem.getGroupNode() instanceof ContextItem;
      }
    }

    // Multi-selection never yields a shared folder: with two HashedNode items selected, the length
    // test fails and the field stays null from the reset above.
    if (selection.length == 1) {
      Object itemData = selection[0].getData();
      if (itemData instanceof HashedNode) {
        HashedNode hashedNode = (HashedNode)itemData;
        this.selectedSharedFolder = hashedNode;
      }
    }
  }

  @Override
  public void populateMenu(final Menu contextMenu, final ResourceItem resourceItem) {
    // The menu is stored before the visit starts, so the field already refers to the menu being
    // filled while the builder runs.
    this.contextMenu = contextMenu;
    // Double dispatch: the concrete item type chooses which builder method runs, so this method
    // needs no instanceof chain.
    resourceItem.accept(new TreeSectionBuilder(this));
  }

  /**
   * Handles bookmark and query folder branches.
   * @param bookmarkItem the selected bookmark or folder item
   * @param contextMenu the menu to populate
   */
  void addBookmarkMenu(final BookmarkItem bookmarkItem, final Menu contextMenu) {
    // A plain bookmark gets its Open item first, and that item becomes the default; a folder gets
    // its default from addFolderDefaultItem in the branch below.
    if (!bookmarkItem.isFolder()) {
      this.addBookmarkOpenItem(bookmarkItem, contextMenu);
    }

    if (bookmarkItem.isFolder()) {
      this.addBookmarkFolderItems(bookmarkItem, contextMenu);
    } else {
      this.addBookmarkEditItem(bookmarkItem, contextMenu);

      // The read-only toggle only applies to individual bookmarks, so folders never get it; the
      // query resource is cast to QueryResource for the builder.
      QueryFolderActions
          .createReadOnlyMenuItem(contextMenu, (QueryResource)bookmarkItem.getQueryResource(), bookmarkItem.getBookmarkType())
          .build();

      MenuUtils.addSeparator(contextMenu);
      // Quick Share loads the resource asynchronously and passes it to quickShare, which runs its
      // own feature and license checks and opens its dialog through syncExec.
      if (FeatureFlag.TEAM_SHARING.isEnabled()) {
        addMenuItem(
            contextMenu,
            String.format("&Quick Share %s", bookmarkItem.getBookmarkType()),
            (e) -> bookmarkItem
                .getResourceAsync()
                .thenAccept(source -> this.quickShare(source, bookmarkItem.getBookmarkType().toString())));
      }
    }

    // The Query Manager entry is appended after either branch, so both folders and single
    // bookmarks show it while the flag is on.
    if (FeatureFlag.BOOKMARK_MANAGER_TAB.isEnabled()) {
      MenuUtils.addSeparator(contextMenu);
      addMenuItem(
          contextMenu, "&Open Query Manager", (e) -> this.appWindow.openQueriesMenuItem_widgetSelected());
    }
  }

  private void addBookmarkEditItem(final BookmarkItem bookmarkItem, final Menu contextMenu) {
    addMenuItem(
        contextMenu,
        String.format("&Edit %s", bookmarkItem.getBookmarkType()),
        (event) -> {
          // Returns before any feature prompt when no resource is attached; this check also keeps
          // the getQuery call below from dereferencing null.
          if (bookmarkItem.getQueryResource() == null) {
            return;
          }
          // SQL queries additionally need the SQL query feature
          if (SqlTab.getTabId().equals(bookmarkItem.getQueryResource().getQuery().getTabId())) {
            if (!AppRuntime.promptForFeature(tree.getShell(), Feature.SQL_QUERY)) {
              return;
            }
          }

          if (!AppRuntime.promptForFeature(AppWindow.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
            return;
          }

          // The edit telemetry is logged before the resource loads, so it is recorded even if the
          // load never completes.
          Telemetry.INSTANCE.logEditBookmarkOpened(
              QueryTabType.MY_RESOURCES, HistoryAction.QUERIES_CONTEXT_MENU);

          // The thenAccept callback may run on a pool thread, so the dialog is built inside
          // runOnDisplay.
          bookmarkItem
              .getResourceAsync()
              .thenAccept(
                  source ->
                      SwtUtils.runOnDisplay(
                          () -> {
                            BookmarkSaveStatus status;
                            BookmarkEditDialog dialog = new BookmarkEditDialog(AppWindow.getShell(), source);
                            // Cancelling is reported in two ways: a dialog closed without OK after
                            // its delete action reports BOOKMARK_DELETED, and any other non-OK
                            // close reports BOOKMARK_NOT_SAVED.
                            if (dialog.open() == IDialogConstants.OK_ID) {
                              status = dialog.getSaveStatus();
                            } else {
                              // cancelled
                              if (dialog.isDeleted()) {
                                status = BookmarkSaveStatus.BOOKMARK_DELETED;
                              } else {
                                status = BookmarkSaveStatus.BOOKMARK_NOT_SAVED;
                              }
                            }
                            Telemetry.INSTANCE.logBookmarkEdited(
                                QueryTabType.MY_RESOURCES,
                                HistoryAction.QUERIES_CONTEXT_MENU,
                                status);
                          }));
        });
  }

  private void addBookmarkFolderItems(final BookmarkItem bookmarkItem, final Menu contextMenu) {
    // addFolderDefaultItem comes from the base panel; its return value becomes the item run on
    // double-click or Enter in the menu.
    contextMenu.setDefaultItem(this.addFolderDefaultItem(bookmarkItem, contextMenu));

    // Rename is offered only for modifiable folders; read-only folders keep just the default item.
    if (bookmarkItem.isModifiable()) {
      addMenuItem(
          contextMenu,
          "&Rename folder",
          (_evt) -> {
            if (!AppRuntime.promptForFeature(
                AppWindow.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
              return;
            }
            // RenameFolderDialog receives the loaded resource; the feature gate above runs before
            // the load starts.
            bookmarkItem.getResourceAsync().thenAccept(source -> (new RenameFolderDialog(AppWindow.getShell(), source)).open());
          });
    }
  }

  private void addBookmarkOpenItem(final BookmarkItem bookmarkItem, final Menu contextMenu) {
    final String actionLabel = String.format("&Open %s", bookmarkItem.getBookmarkType());
    // The Open item is both added and made the default in one expression, because addMenuItem
    // returns the item it created.
    contextMenu.setDefaultItem(addMenuItem(
        contextMenu,
        actionLabel,
        (e) -> {
          if (!AppRuntime.promptForFeature(AppWindow.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
            return;
          }
          bookmarkItem
              .getResourceAsync()
              .thenAccept(
                  source ->
                      SwtUtils.runOnDisplay(
                          () -> {
                            // The open dialog's return value is reused as a QueryTabType ordinal
                            // for telemetry, so it must match one of that enum's positions.
                            int querytabtype =
                                (new BookmarkOpenDialog(AppWindow.getShell(), source)).open();
                            Telemetry.INSTANCE.logBookmarkApplied(
                                QueryTabType.fromOrdinal(querytabtype),
                                QueryOpenSource.MY_QUERIES_CONTEXT_MENU);
                          }));
        }));

  }

  void addTaskFolderMenu(final TaskFolder taskItem, final Menu contextMenu) {
    if (taskItem.isFolder()) {
      // Only folders get a default item; a single task's menu has no default.
      contextMenu.setDefaultItem(this.addFolderDefaultItem(taskItem, contextMenu));
      // The itemType noun builds the labels and error titles, for example "&Rename folder" and
      // "Failed to delete folder".
      this.addTaskRenameDeleteItems(taskItem, "folder", contextMenu);
    } else {
      this.addTaskRenameDeleteItems(taskItem, "task", contextMenu);
    }

    MenuUtils.addSeparator(contextMenu);
    addMenuItem(
        contextMenu,
        "&Manage tasks",
        (_evt) -> {
          // TaskState.show may return null; the entry is selected only when a task tab state comes
          // back.
          TaskTabState taskTabState = TaskState.show(this.appWindow, null);
          if (taskTabState != null) {
            taskTabState.selectEntry(taskItem.getTaskEntry());
          }
        });
  }

  /**
   * Builds a delete action: feature gate, then a confirmation for the single task entry, then a
   * repository delete; any exception is shown with the caller's failureMessage as the dialog text.
   */
  private void addTaskActionItem(
      final Menu contextMenu,
      final String label,
      final TaskFolder taskItem,
      final String failureMessage) {
    addMenuItem(
        contextMenu,
        label,
        (evt) -> {
          if (!AppRuntime.promptForFeature(this.getShell(), Feature.TASKS)) {
            return;
          }
          // confirmDelete takes a list, so the single entry is wrapped with List.of; a false
          // result ends the action without deleting.
          if (!ContextEntry.confirmDelete(List.of(taskItem.getTaskEntry()), AppWindow.getShell())) {
            return;
          }
          try {
            TaskRepository.getInstance().delete(taskItem.getTaskEntry());
          } catch (Exception ex) {
            MessageDialogs.showThrowableDialog(AppWindow.getShell(), failureMessage, ex);
          }
        });
  }

  private void addTaskRenameDeleteItems(
      final TaskFolder taskItem, final String itemType, final Menu contextMenu) {
    addMenuItem(
        contextMenu,
        "&Rename " + itemType,
        (evt) -> {
          if (!AppRuntime.promptForFeature(this.getShell(), Feature.TASKS)) {
            return;
          }
          // promptForName returns null when the user cancels, and that ends the action before the
          // repository is touched.
          final String newName = ContextEntry.promptForName(taskItem.getTaskEntry(), this.getShell());
          if (newName == null) {
            return;
          }
          try {
            TaskRepository.getInstance().rename(taskItem.getTaskEntry(), newName);
          } catch (Exception ex) {
            // Rename failures show only the exception message, whereas delete failures go through
            // showThrowableDialog.
            MessageDialog.openError(
                AppWindow.getShell(), "Failed to rename " + itemType, ex.getMessage());
          }
        });
    this.addTaskActionItem(
        contextMenu, "&Delete " + itemType, taskItem, "Failed to delete " + itemType);
  }

  void addConnectionFolderMenu(
      final ConnectionItem connectionItem, final Menu contextMenu) {
    // Folders get Rename plus a default item; single connections get Edit instead. Delete is added
    // after either, but only for modifiable items.
    if (connectionItem.isFolder()) {
      this.addConnectionRenameItem(connectionItem, contextMenu);
    } else {
      this.addConnectionEditItem(connectionItem, contextMenu);
    }
    if (connectionItem.isModifiable()) {
      this.addConnectionDeleteItem(connectionItem, contextMenu);
    }

    MenuUtils.addSeparator(contextMenu);
    // With sharing on, Quick Share is shown for non-folders only; the second separator sits inside
    // this block, so with the flag off the menu has one separator here instead of two.
    if (FeatureFlag.TEAM_SHARING.isEnabled()) {
      if (!connectionItem.isFolder()) {
        addMenuItem(
            contextMenu,
            "&Quick Share connection",
            (evt) ->
                connectionItem.getConnectionAsync().thenAccept(c -> this.quickShare(c, "connection")));
      }
      MenuUtils.addSeparator(contextMenu);
    }

    // Manage and Create both load the connection asynchronously and call the controller on the
    // display thread; Create is offered only for modifiable items.
    addMenuItem(
        contextMenu,
        "&Manage connections",
        (evt) ->
            connectionItem
                .getConnectionAsync()
                .thenAccept(
                    connectionConfig ->
                        SwtUtils.runOnDisplay(() -> this.getConnectionController().manageConnections(connectionConfig))));

    if (connectionItem.isModifiable()) {
      addMenuItem(
          contextMenu,
          "&Create new connection",
          (evt) ->
              connectionItem
                  .getConnectionAsync()
                  .thenAccept(
                      connectionConfig ->
                          SwtUtils.runOnDisplay(() -> this.getConnectionController().createConnection(connectionConfig))));
    }
  }

  /**
   * Decides delete telemetry only: an item whose context node is an ItemCount is treated as
   * belonging to a git repository.
   */
  private boolean isGitRepository(ResourceItem connectionItem) {
    return connectionItem.getContextNode() instanceof ItemCount;
  }

  private void addConnectionDeleteItem(
      final ConnectionItem connectionItem, final Menu contextMenu) {
    addMenuItem(
        contextMenu,
        "&Delete",
        (evt) -> {
          // Local connection actions are gated on the SQL_IMPORT feature.
          if (!AppRuntime.promptForFeature(AppWindow.getShell(), Feature.SQL_IMPORT)) {
            return;
          }
          connectionItem
              .getConnectionAsync()
              .thenAccept(
                  c ->
                      SwtUtils.runOnDisplay(
                          () -> {
                            // A docked layout uses the main window's shell as the parent;
                            // otherwise the panel's own shell is used, so the delete dialog sits
                            // over the window the user is looking at.
                            Shell shellToUse = AppWindow.getInstance().getLayout().isDocked() ? AppWindow.getShell() : this.getShell();
                            // The single config is wrapped in a mutable ArrayList for deleteItems;
                            // git telemetry is logged only when deleteItems returns true and the
                            // item is in a repository.
                            if (GitConnectionManager.getInstance().deleteItems(new ArrayList<>(List.of(c)), shellToUse)) {
                              if (this.isGitRepository(connectionItem)) {
                                Telemetry.INSTANCE.logGitRemoveItemFromRepo();
                              }
                            }
                          }));
        });
  }

  private void addConnectionEditItem(ConnectionItem connectionItem, Menu contextMenu) {
    addMenuItem(
        contextMenu,
        "&Edit",
        (evt) -> {
          if (!AppRuntime.promptForFeature(AppWindow.getShell(), Feature.SQL_IMPORT)) {
            return;
          }
          // The item id is parsed as a UUID; UUID.fromString throws IllegalArgumentException for a
          // malformed id, which would escape this handler.
          GitConnectionManager.getInstance()
              .editConnection(
                  UUID.fromString(connectionItem.getId()),
                  GitConnectionManager.getInstance().getEditContext());
        });
  }

  private void addConnectionRenameItem(
      final ConnectionItem connectionItem, final Menu contextMenu) {
    // Folders always get the default item, even when they are not modifiable and so have no Rename
    // entry.
    contextMenu.setDefaultItem(this.addFolderDefaultItem(connectionItem, contextMenu));
    if (connectionItem.isModifiable()) {
      addMenuItem(
          contextMenu,
          "&Rename",
          (evt) -> {
            if (!AppRuntime.promptForFeature(AppWindow.getShell(), Feature.SQL_IMPORT)) {
              return;
            }
            connectionItem
                .getConnectionAsync()
                .thenAccept(
                    c ->
                        SwtUtils.runOnDisplay(
                            () ->
                                GitConnectionManager.getInstance()
                                    .renameItem(c,
                                        GitConnectionManager.getInstance().getSettingsStore().getNameValidator())));
          });
    }
  }

  /**
   * Mirrors addConnectionFolderMenu for remote items, but goes through ConnectionManager and opens
   * the connection manager with different boolean flags for Create and Manage.
   */
  void addRemoteConnectionMenu(
      final RemoteConnectionItem connectionItem, final Menu contextMenu) {
    if (connectionItem.isFolder()) {
      this.addRemoteRenameItem(connectionItem, contextMenu);
    } else {
      this.addRemoteConnectItem(connectionItem, contextMenu);
    }
    if (connectionItem.isModifiable()) {
      this.addRemoteDeleteItem(connectionItem, contextMenu);
    }

    this.addRemoteQuickShareItem(connectionItem, contextMenu);

    // Create is shown only for modifiable items and gets its own separator; Manage is always added
    // last.
    if (connectionItem.isModifiable()) {
      MenuUtils.addSeparator(contextMenu);
      addMenuItem(
          contextMenu,
          "&Create new connection",
          (evt) ->
              connectionItem
                  .getConnectionAsync()
                  .thenAccept(
                      connectionConfig ->
                          SwtUtils.runOnDisplay(
                              () ->
                                  this
                                      .getConnectionController()
                                      .openConnectionManager(false, true, connectionConfig, false))));
    }

    addMenuItem(
        contextMenu,
        "&Manage connections",
        (evt) ->
            connectionItem
                .getConnectionAsync()
                .thenAccept(
                    connectionConfig ->
                        SwtUtils.runOnDisplay(
                            () ->
                                this.getConnectionController()
                                    .openConnectionManager(true, false, connectionConfig, true))));
  }

  private void addRemoteQuickShareItem(RemoteConnectionItem remoteConnectionItem, Menu contextMenu) {
    if (FeatureFlag.TEAM_SHARING.isEnabled()) {
      // Quick Share requires the flag, a modifiable item and a non-folder; the separator is added
      // only together with the item.
      if (remoteConnectionItem.isModifiable() && !remoteConnectionItem.isFolder()) {
        MenuUtils.addSeparator(contextMenu);
        addMenuItem(
            contextMenu,
            "&Quick Share connection",
            (evt) ->
                remoteConnectionItem
                    .getConnectionAsync()
                    .thenAccept(c -> this.quickShare(c, "connection")));
      }
    }
  }

  private void addRemoteDeleteItem(
      final RemoteConnectionItem connectionItem, final Menu contextMenu) {
    // The remote delete loads the config right away and calls ConnectionManager.deleteItems;
    // telemetry follows the same rule as the local delete.
    addMenuItem(
        contextMenu,
        "&Delete",
        (evt) -> {
          connectionItem
              .getConnectionAsync()
              .thenAccept(
                  c ->
                      SwtUtils.runOnDisplay(
                          () -> {
                            Shell shellToUse = AppWindow.getInstance().getLayout().isDocked() ? AppWindow.getShell() : this.getShell();
                          if (ConnectionManager.getInstance().deleteItems(new ArrayList<>(List.of(c)), shellToUse)) {
                            if (this.isGitRepository(connectionItem)) {
                              Telemetry.INSTANCE.logGitRemoveItemFromRepo();
                            }
                          }
                        }));
        });
  }

  private void addRemoteConnectItem(
      final RemoteConnectionItem connectionItem, final Menu contextMenu) {
    // Connect is the default item for a single remote connection.
    contextMenu.setDefaultItem(this
        .addMenuItem(
            contextMenu,
            "&Connect",
            (evt) ->
                connectionItem
                    .getConnectionAsync()
                    .thenAccept(
                        connectionConfig ->
                            SwtUtils.runOnDisplay(
                                () -> {
                                  // A config that loads as null is ignored, so neither telemetry
                                  // nor a connection attempt happens.
                                  if (connectionConfig == null) {
                                    return;
                                  }
                                  Telemetry.INSTANCE
                                      .logOpenedConnectionFromMyConnectionResources();
                                  // The connection is tagged with the MY_RESOURCES operation
                                  // source.
                                  this.getConnectionController().connect(connectionConfig, true, ConnectionOperation.MY_RESOURCES);
                                }))));

    if (connectionItem.isModifiable()) {
      // Edit is offered only for modifiable items and passes the connection manager's history list
      // together with the parsed UUID.
      addMenuItem(
          contextMenu,
          "&Edit",
          (evt) ->
              ConnectionManager.getInstance()
                  .editConnection(
                      UUID.fromString(connectionItem.getId()),
                      ConnectionManager.getInstance()
                          .getHistoryList()));
    }
  }

  private void addRemoteRenameItem(
      final RemoteConnectionItem connectionItem, final Menu contextMenu) {
    // Same layout as the local rename: default item for every folder, Rename only when modifiable,
    // run on the display thread after the async load.
    contextMenu.setDefaultItem(this.addFolderDefaultItem(connectionItem, contextMenu));
    if (connectionItem.isModifiable()) {
      addMenuItem(
          contextMenu,
          "&Rename",
          (evt) ->
              connectionItem
                  .getConnectionAsync()
                  .thenAccept(
                      c -> SwtUtils.runOnDisplay(() -> ConnectionManager.getInstance().renameItem(c,
                                                                          ConnectionManager.getInstance().getSettingsStore().getNameValidator()))));
    }
  }

  void addQueryFolderMenu(QueryFolder queryItem, final Menu contextMenu) {
    contextMenu.setDefaultItem(this.addFolderDefaultItem(queryItem, contextMenu));
    if (queryItem.isModifiable()) {
      // The group node is cast to GroupNode; addNewQuery then does nothing unless it is a
      // LocalResourcesNode or a HashedNode.
      addMenuItem(contextMenu, "&Create new query", (evt) -> this.addNewQuery((GroupNode)queryItem.getGroupNode()));
    }
    MenuUtils.addSeparator(contextMenu);
    if (FeatureFlag.BOOKMARK_MANAGER_TAB.isEnabled()) {
      // The Query Manager entry depends on the flag; with the flag off, the separator above ends
      // the menu.
      addMenuItem(contextMenu, "&Open Query Manager", (e) -> this.appWindow.openQueriesMenuItem_widgetSelected());
    }
  }

  void addTaskMenu(final TaskItem taskItem, final Menu contextMenu) {
    contextMenu.setDefaultItem(this.addFolderDefaultItem(taskItem, contextMenu));
    if (taskItem.isModifiable()) {
      // Create and Manage both call TaskState.show with a null entry; only their labels differ.
      addMenuItem(contextMenu, "&Create new task", (evt) -> TaskState.show(this.appWindow, null));
    }
    MenuUtils.addSeparator(contextMenu);
    addMenuItem(
        contextMenu,
        "&Manage tasks",
        (evt) -> TaskState.show(this.appWindow, null));
  }

  void addSharedConnectionMenu(
      final SharedConnectionItem connectionItem, final Menu contextMenu) {
    contextMenu.setDefaultItem(this.addFolderDefaultItem(connectionItem, contextMenu));

    // The remote/local choice drives both the settings store and the casts in the consumers below,
    // so the two must agree.
    boolean isRemote = connectionItem instanceof RemoteSharedConnectionItem;
    SettingsStore settingsStore =
        isRemote
            ? ConnectionManager.getInstance().getSettingsStore()
            : GitConnectionManager.getInstance().getSettingsStore();
    // Resolves the settings parent for new items: a HashedNode parent maps to its folder item, an
    // ItemCount parent maps to a repository item, and anything else falls back to the root item.
    Supplier<SettingsItem> getParentFolder =
        () -> {
          if (connectionItem.getParentNode() instanceof HashedNode) {
            HashedNode sharedFolder = (HashedNode)connectionItem.getParentNode();
            return settingsStore.getFolderItem(sharedFolder.getFolder());
          } else if (connectionItem.getParentNode() instanceof ItemCount) {
            ItemCount context = (ItemCount)connectionItem.getParentNode();
            return settingsStore.getRepositoryItem(context);
          } else {
            return settingsStore.getRootItem();
          }
        };
    Consumer<SettingsItem> createConnection;
    Consumer<SettingsItem> openConnectionManager;
    if (isRemote) {
      // The remote consumers cast the settings item to ConnectionConfig and pass the same flag
      // pairs as addRemoteConnectionMenu.
      createConnection =
          d ->
              this.getConnectionController()
                  .openConnectionManager(false, true, (ConnectionConfig)d, false);
      openConnectionManager =
          d ->
              this.getConnectionController()
                  .openConnectionManager(true, false, (ConnectionConfig)d, true);
    } else {
      // we know it's not a remote item, so this cast is safe
      createConnection =
          d -> this.getConnectionController().createConnection((DatabaseConnection)d);
      openConnectionManager =
          d -> this.getConnectionController().manageConnections((DatabaseConnection)d);
    }

    // Resolved once while the menu is built, so both actions use this parent even if the tree
    // changes before the click.
    SettingsItem settingsItem = getParentFolder.get();
    if (connectionItem.isModifiable()) {
      addMenuItem(
          contextMenu,
          "&Create new connection",
          (evt) -> {
            createConnection.accept(settingsItem);
            // Git add telemetry is logged only when the parent node is an ItemCount, right after
            // the create call returns.
            if (connectionItem.getParentNode() instanceof ItemCount) {
              Telemetry.INSTANCE.logGitAddItemToRepo();
            }
          });
    }

    MenuUtils.addSeparator(contextMenu);
    addMenuItem(
        contextMenu,
        "&Manage connections",
        (evt) -> {
          openConnectionManager.accept(settingsItem);
        });
  }

  void addSharedFolderMenu(
      final HashedNode sharedFolderItem, final Menu contextMenu) {
    contextMenu.setDefaultItem(this.addFolderDefaultItem(sharedFolderItem, contextMenu));
    // Rename and delete are offered only to administrators; the access entry is always present,
    // and its label changes to read-only wording for non-administrators.
    if (sharedFolderItem.isAdministrator()) {
      addMenuItem(
          contextMenu,
          "&Rename shared folder",
          (evt) -> this.renameSharedFolder(sharedFolderItem));
    }

    addMenuItem(
        contextMenu,
        sharedFolderItem.isAdministrator()
            ? "&Manage access and invite members"
            : "View folder access",
        (evt) -> this.openFolderAccess(sharedFolderItem));

    MenuUtils.addSeparator(contextMenu);

    if (sharedFolderItem.isAdministrator()) {
      this.addSharedFolderDeleteItem(sharedFolderItem, contextMenu);
    }
    // Leave is offered to every member, administrators included; the server call gets the folder
    // id as a hex string.
    addMenuItem(
        contextMenu,
        "&Leave folder",
        (evt) -> {
          final String message =
              "Are you sure you want to leave the folder \""
                  + sharedFolderItem.getName()
                  + "\"?";
          if (!MessageDialogs.confirmOk(AppWindow.getShell(), "Leave folder", message)) {
            return;
          }
          // The leave call runs on the common pool; a false result shows a warning through
          // asyncExec, and a true result does nothing here.
          CompletableFuture.supplyAsync(
                  () -> FolderRepository.leaveFolder(sharedFolderItem.getFolder().getId().toHexString()))
              .thenAccept(
                  leavingSucceeded -> {
                    if (!leavingSucceeded) {
                      SwtUtils.asyncExec(
                          AppWindow.getShell(),
                          () -> {
                            final String message1 =
                                "Folder could not be left. Are you the only "
                                    + "administrator of this folder?";
                            MessageDialogs.showWarningMessage(
                                AppWindow.getShell(), "Leaving failed", message1);
                          });
                    }
                  });
        });
  }

  private void addSharedFolderDeleteItem(
      HashedNode sharedFolderItem, Menu contextMenu) {
    addMenuItem(
        contextMenu,
        "&Delete folder for everyone",
        (evt) -> {
          final String message =
              "Are you sure you want to permanently delete the folder \""
                  + sharedFolderItem.getName()
                  + "\" for everyone?";
          if (!MessageDialogs.confirmOk(AppWindow.getShell(), "Delete folder", message)) {
            return;
          }
          // Deletion follows the same pattern as leaving: confirm, call the repository off the UI
          // thread, and warn on the UI thread only when it returns false.
          CompletableFuture.supplyAsync(
                  () -> FolderRepository.deleteFolder(sharedFolderItem.getFolder().getId().toHexString()))
              .thenAccept(
                  deletionSucceeded -> {
                    if (!deletionSucceeded) {
                      SwtUtils.asyncExec(
                          AppWindow.getShell(),
                          () -> {
                            final String message1 =
                                "Folder could not be deleted. Are you not an "
                                    + "administrator of this folder?";
                            MessageDialogs.showWarningMessage(
                                AppWindow.getShell(), "Deletion failed", message1);
                          });
                    }
                  });
        });
  }

  public void openFolderAccess(HashedNode sharedFolderItem) {
    // A null folder is ignored, so callers may pass getSelectedSharedFolder directly even when no
    // single shared folder is selected.
    if (sharedFolderItem == null) {
      return;
    }

    final FolderAccessDialog dialog = new FolderAccessDialog(sharedFolderItem.getFolder());
    dialog.open();
  }

  /**
   * Every invite action goes through this helper, so each one first passes the TEAM_SHARING
   * feature gate.
   */
  private void addInviteItem(Menu menu, String label, Runnable action) {
    addMenuItem(
        menu,
        label,
        (e) -> {
          if (!AppRuntime.promptForFeature(AppWindow.getShell(), Feature.TEAM_SHARING)) {
            return;
          }
          action.run();
        });
  }

  /**
   * Fixed order: Review, a separator, then Accept and Decline.
   */
  private void addInviteActions(
      final Menu contextMenu, Runnable review, Runnable accept, Runnable decline) {
    this.addInviteItem(contextMenu, "Review invite", review);
    MenuUtils.addSeparator(contextMenu);
    this.addInviteItem(contextMenu, "Accept invite", accept);
    this.addInviteItem(contextMenu, "Decline invite", decline);
  }

  void addInviteMenu(
      final Menu contextMenu, final InviteSource inviteSource) {
    // The method references are bound to this source now and run only when the menu item is
    // chosen.
    this.addInviteActions(
        contextMenu,
        inviteSource::reviewInvite,
        inviteSource::acceptInvite,
        inviteSource::declineInvite);
  }

  void addPendingInviteMenu(
      final Menu contextMenu, final InviteProvider sharedFolderInviteItem) {
    this.addInviteActions(
        contextMenu,
        sharedFolderInviteItem::reviewInvite,
        sharedFolderInviteItem::acceptInvite,
        sharedFolderInviteItem::declineInvite);
  }

  final void addDeclineAllInvitesItem(final Menu contextMenu) {
    // This single entry declines quick-share invitations, while the bulk actions in
    // addAllInviteItems work on shared-folder invitations.
    this.addInviteItem(
        contextMenu, "Decline all invites", InviteService.INSTANCE::declineAllQuickShareInvitations);
  }

  final void addAllInviteItems(final Menu contextMenu) {
    // Review opens the invite review dialog; Accept all and Decline all act on every shared-folder
    // invitation through InviteService.
    this.addInviteItem(
        contextMenu,
        "Review invites",
        () -> (new InviteReviewDialog(AppWindow.getShell())).open());
    MenuUtils.addSeparator(contextMenu);
    this.addInviteItem(
        contextMenu,
        "Accept all invites",
        InviteService.INSTANCE::acceptAllSharedFolderInvitations);
    this.addInviteItem(
        contextMenu,
        "Decline all invites",
        InviteService.INSTANCE::declineAllSharedFolderInvitations);
  }

  /**
   * Usually called from an async completion thread, so the share dialog is opened with syncExec on
   * the main shell's display.
   */
  public void quickShare(ShareableResource source, String nodeName) {
    Shell shell = AppWindow.getShell();

    if (!AppRuntime.promptForFeature(shell, Feature.TEAM_SHARING)) {
      return;
    }
    // When the license check fails the method always returns; the sign-in warning is added only
    // when FolderRepository reports no authenticated user.
    if (!LicenseGate.checkLicense(
        shell, "Quick Share " + nodeName, "Quick Share a " + nodeName, "quick share resource")) {
      if (!FolderRepository.isAuthenticated()) {
        MessageDialogs.showWarning(
            shell,
            "Team Sharing not available",
            "Team Sharing is currently only available to users of account-based "
                + "licenses. Please sign in to a Zenith Account which has a license associated with it.",
            false);
      }
      return;
    }

    SwtUtils.syncExec(
        shell,
        () -> (new ShareResourceDialog(AppWindow.getShell(), source)).open());
  }

  private void renameSharedFolder(HashedNode folderNode) {
    // The input is pre-filled with the current folder name and checked with the folder-name
    // validator before OK is enabled.
    TextInputDialog input =
        new TextInputDialog(
            AppWindow.getShell(),
            "Rename shared folder",
            "Type the new name for the shared folder",
            folderNode.getFolder().getName(),
            QueryFolderActions.folderNameValidator(),
            true);

    if (input.open() == IDialogConstants.OK_ID) {
      // An AtomicBoolean lets the lambda report its outcome, because captured locals must be
      // effectively final.
      AtomicBoolean success = new AtomicBoolean(true);

      // The rename runs under a busy cursor; a null result from renameFolder counts as failure,
      // and success is read right after showWhile returns.
      BusyIndicator.showWhile(
          AppWindow.getShell().getDisplay(),
          () ->
              Studio3TLauncher.runOnUiThread(
                  () -> {
                    if (FolderRepository.renameFolder(folderNode
                                                                 .getFolder()
                                                                 .getId()
                                                                 .toHexString(),
                                                             input.getValue())
                        == null) {
                      success.set(false);
                      return;
                    }
                    success.set(true);
                  }));

      if (!success.get()) {
        // The message uses the folder's current name, taken from the same folder object that was
        // passed to the rename call.
        MessageDialogs.showErrorMessage(
            AppWindow.getShell(),
            "Renaming Folder Failed",
            "The folder \"" + folderNode.getFolder().getName() + "\" could not be renamed.");
      }
    }
  }

  private void addNewQuery(GroupNode source) {
    if (!AppRuntime.promptForFeature(AppWindow.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
      return;
    }
    QueryResource newSource = null;

    // Local nodes get a resource from the local registry and HashedNode folders from that folder's
    // registry; any other node leaves newSource null, and nothing opens.
    if (source instanceof LocalResourcesNode) {
      newSource = FolderRegistry.getLocal().createQueryResource();
    } else if (source instanceof HashedNode) {
      HashedNode hashedNode = (HashedNode)source;
      newSource =
          FolderRegistry
              .forFolder(hashedNode.getFolder())
              .createQueryResource();
    }

    if (newSource != null) {
      BookmarkAddDialog addQueryDialog = new BookmarkAddDialog(AppWindow.getShell(), newSource);
      // The dialog is opened only through the supplier handed to logBookmarkAdded, and the
      // supplier reports whether the user pressed OK.
      Telemetry.INSTANCE.logBookmarkAdded(
          QueryTabType.MY_RESOURCES,
          HistoryAction.NEW_QUERY_CONTEXT_MENU,
          () -> addQueryDialog.open() == IDialogConstants.OK_ID);
    }
  }

  @Override
  public void setBackground(Color color) {
    super.setBackground(color);
    // The inner tree is a separate widget, so it needs the same colour as the panel for the two to
    // match.
    this.tree.setBackground(color);
  }

  final void addGitRemote(GitRepository repository) {
    // Get URL from user
    TextInputDialog dialog =
        new TextInputDialog(
            AppWindow.getShell(),
            "Add Git Remote",
            "Enter the remote repository URL",
            "",
            input -> {
              // The validator returns null for valid input and a message otherwise, so "" or "   "
              // gives "URL cannot be empty" and OK stays blocked.
              if (input == null || input.isBlank()) {
                return "URL cannot be empty";
              }
              return null;
            },
            true);

    if (dialog.open() == IDialogConstants.OK_ID) {
      String url = dialog.getValue();
      // The URL is taken exactly as typed, and only the blank check above has been applied.
      GitRemote remote = new GitRemote(url);

      // addRemote runs on the common pool; its result is shown through syncExec on the main shell,
      // either as an info message or with result.getMessage in an error dialog.
      CompletableFuture.supplyAsync(() -> GitService.addRemote(repository, remote))
          .thenAccept(
              result -> {
                SwtUtils.syncExec(
                    AppWindow.getShell(),
                    () -> {
                      if (result.isSuccess()) {
                        MessageDialogs.showInfoMessage(
                            AppWindow.getShell(),
                            "Remote Added",
                            "Git remote 'origin' has been added successfully.");
                      } else {
                        MessageDialogs.showErrorMessage(
                            AppWindow.getShell(),
                            "Failed to Add Remote",
                            result.getMessage());
                      }
                    });
              });
    }
  }

  private void runAsync(String actionName, Supplier<OperationResult> action, Runnable refresher) {
    // Convenience form that passes a null success callback.
    runAsyncWithCallback(actionName, action, refresher, null);
  }

  /**
   * Runs the supplied operation asynchronously and reports its result on the UI thread.
   *
   * @param actionName the name of the operation, used in the dialog titles
   * @param action the operation to run
   * @param refresher run on the UI thread after the result has been shown
   * @param successAlertCallback run after the success message; may be null
   */
  private void runAsyncWithCallback(
      String actionName,
      Supplier<OperationResult> action,
      Runnable refresher,
      Runnable successAlertCallback) {
    // The shell is captured before the async work starts, so every result dialog uses the same
    // parent.
    Shell shell = AppWindow.getShell();
    CompletableFuture.supplyAsync(action)
        .thenAccept(
            result ->
                SwtUtils.syncExec(
                    shell,
                    () -> {
                      // On success the info message is shown before the optional callback runs; on
                      // failure the callback is skipped.
                      if (result.isSuccess()) {
                        MessageDialogs.showInfoMessage(
                            shell, actionName + " succeeded", result.getMessage());
                        if (successAlertCallback != null) successAlertCallback.run();
                      } else {
                        MessageDialogs.showErrorMessage(
                            shell, actionName + " failed", result.getMessage());
                      }
                      // The refresher runs after either outcome, once the message dialog has been
                      // handled.
                      refresher.run();
                    }))
        .exceptionally(
            ex -> {
              Logger.error(ex, "{} failed unexpectedly", actionName);
              return null;
            });
  }
}
