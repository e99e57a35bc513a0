/*
 * Shows one database's users in a tree, with each user's roles as child items, and lets the user
 * add, edit, drop, copy and paste users and grant or revoke roles through buttons, shortcuts and a
 * context menu. refresh loads the users in the background into userStore. populateTree then shows
 * the users that match roleFilter, and rebuildRoleFilter rebuilds the role combo from the same
 * store. Every action first reads computePermissions, which also drives updateButtons. Completed
 * changes are reported through appWindow's toolbar. The public addUserEntry, replaceUser and
 * removeUsers methods change userStore directly and redraw the tree. State is saved and restored
 * through PasswordConversionHandler.
 */
package t3.eldanex.gui.users;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.DatabaseRef;
import app.eldanex.gui.NodeSelector;
import app.eldanex.gui.ObjectType;
import app.eldanex.gui.TooltipOwner;
import app.eldanex.gui.WindowHelper;
import app.utils.AppRuntime;
import app.utils.ErrorMessages;
import app.utils.Feature;
import app.utils.Localizer;
import app.utils.ParentRefreshable;
import app.utils.Platform;
import app.utils.StateSavable;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.swt.tabs.DocumentTab2;
import t3.utils.query.RoleManager;
import app.utils.connman.Connection;
import app.utils.gui.GridLayouts;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.keybinding.KeyListeners;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.query.role.DbUser;
import t3.utils.query.role.Role;
import t3.utils.query.role.UserRegistry;

/**
 * Implements refreshAncestors for ParentRefreshable and getSavedState for Persistable; the
 * constructors are private or package-private, so callers outside go through create.
 */
public final class UsersTab extends DocumentTab2 implements ParentRefreshable, StateSavable, Persistable
{
  // -------------------------------------------------------------------------

  private static final String ALLOW_EDIT_KEY = "allow_edit";
  
  /**
   * These keys name the Boolean entries of the map that computePermissions returns, and both its
   * paths fill every key.
   */
  private static final String ALLOW_DROP_KEY = "allow_drop";
  
  private static final String ALLOW_GRANT_KEY = "allow_grant";
  
  private static final String ALLOW_REVOKE_KEY = "allow_revoke";

  /**
   * Unlike the other keys, the copy permission ignores read-only mode; pasteUsers checks read-only
   * itself.
   */
  private static final String COPY_USER_KEY = "copy_user";
  
  // -------------------------------------------------------------------------

  static List<DbUser> copiedUsers = new ArrayList<>();

  private AppWindow appWindow;

  /**
   * Runs all database work for this tab: loading, inserting, replacing and dropping users,
   * fetching roles, and granting and revoking them.
   */
  private RoleManager connectionManager;

  private String database;
  
  /**
   * Name of a user to select after the next populateTree; it is cleared after one attempt whether
   * or not that user was found.
   */
  private String pendingSelectUser;

  /**
   * Replaced as a whole on each successful refresh; the add, replace and remove methods change it
   * in place between refreshes.
   */
  private UserRegistry userStore;

  /**
   * A Role with an empty name means no filter, shown as "<any>" in the combo.
   */
  Role roleFilter;

  /**
   * Kept in step with roleCombo's items by rebuildRoleFilter: entry 0 is the empty Role for
   * "<any>", and entry i is the role shown at combo index i.
   */
  List roleFilterOptions;

  private TooltipOwner userPanel;

  private TreeViewer userViewer;
  
  Tree userTree;

  private Button editButton;

  private Button addButton;

  private Button dropButton;

  private Button refreshButton;

  private Button revokeButton;

  private Button grantButton;

  Combo roleCombo;

  // -------------------------------------------------------------------------

  private final static String TAB_NAME = "UserTab";
  
  // -------------------------------------------------------------------------

  public static UsersTab create(Composite parent, AppWindow appWindow,
    Connection connection, String database, String selectUserName)
  {
    // The tab must be fully built before initialize runs, and create keeps that order for every
    // caller.
    UsersTab tab = new UsersTab(parent, appWindow, connection, database,
      selectUserName);
    tab.initialize();
    return tab;
  }

  private UsersTab(Composite parent, AppWindow appWindow,
    Connection connection, String database, String selectUserName)
  {
    super(parent, SWT.NONE, null);
    // The store, filter and option list are created before buildLayout, because layout and later
    // callbacks read them without null checks.
    this.userStore = new UserRegistry();
    this.roleFilter = new Role();
    this.roleFilterOptions = new ArrayList();
    this.appWindow = appWindow;
    this.connectionManager = this.appWindow.getMongoApp().getRoleManager();
    // The connection must be set before buildLayout, since createUserPanel hands getConnection()
    // to the panel.
    setConnection(connection);
    this.database = database;
    this.pendingSelectUser = selectUserName;
    buildLayout();
    ShortcutTable shortcuts = new ShortcutTable();
    // MOD1 is Ctrl, or Command on macOS; this table is attached after the one built in
    // createTreeArea, so the tree has both.
    shortcuts.bindAccelerator(SWT.MOD1, 'V').setAction(this::pasteUsers);
    shortcuts.bindAccelerator(SWT.MOD1, 'C').setAction(() ->
    {
      // Copy needs the copy permission, while paste checks read-only mode inside pasteUsers.
      if (Boolean.TRUE.equals(computePermissions().get(COPY_USER_KEY)))
        copySelectedUsers();
    });
    KeyListeners.attachTo(userTree, shortcuts);
  }

  @SuppressWarnings({ "UnusedDeclaration", "unchecked" })
  UsersTab(PasswordConversionHandler state,
    ComponentParams componentParams)
  {
    // Builds the tab without a connection; the user panel is connected later in the
    // restoreConnection callback below.
    this
    (
      (Composite) componentParams.get("parent"),
      (AppWindow) componentParams.get("appWindow"),
      null, (String) state.get("database"), null
    );
    // restoreState sets database again from the same state entry that was already passed to the
    // delegated constructor.
    restoreState(state);
    this.connectionManager = appWindow.getMongoApp().getRoleManager();
    // Once the saved connection is restored, the panel is connected, the parent is redrawn, and
    // the user list is loaded asynchronously.
    restoreConnection(state, (Consumer<Connection>) connection ->
    {
      userPanel.connect(connection);
      getParent().redraw();
      runAsync(this::refresh);
    });
  }

  // -------------------------------------------------------------------------

  @Override
  public String getDatabase()
  {
    return database;
  }
  
  /**
   * Pairs the connection with this tab's database; every toolbar notification in this tab passes
   * such a reference.
   */
  private DatabaseRef createRef()
  {
    return new DatabaseRef(getConnection(), database);
  }

  // -------------------------------------------------------------------------

  final void showInfo()
  {
    // Brings the application window forward, then reloads the users unless the tab is already
    // disposed.
    WindowHelper.bringToFront(appWindow, getShell());
    refreshIfNotDisposed();
  }

  // -------------------------------------------------------------------------

  @Override
  public void refreshAncestors()
  {
    // Does nothing when there is no parent; otherwise it selects the node for this connection and
    // database in the app window.
    if (!isParentAvailable())
      return;
    NodeSelector.selectChildByConnection(appWindow, getConnection(),
      getDatabase());
  }

  // -------------------------------------------------------------------------

  private void buildLayout()
  {
    // Stacks the user panel, then a body holding the role filter bar and a two-column area: a bold
    // "Users" label spanning both columns, the tree on the left and the button column on the
    // right.
    setLayout(GridLayoutBuilder.create().build());

    createUserPanel(this);
    SwtUtils.markScrollable(this);

    Composite body = new Composite(this, SWT.NONE);
    body.setLayoutData(GridDataBuilder.create().grab(true, true).build());
    body.setLayout(GridLayoutBuilder.create().margins(8, 8).build());
    createFilterBar(body);

    Composite treeArea = new Composite(body, SWT.NONE);
    treeArea.setLayoutData(GridDataBuilder.create().grab(true, true).build());
    treeArea.setLayout(GridLayoutBuilder.createWithSpacing()
      .padding(0, 0, 8, 0).numColumns(2).spacing(-1, 5).build());

    Label tableLabel = new Label(treeArea, SWT.NONE);
    tableLabel.setText("Users");
    tableLabel.setFont(JFaceResources.getFontRegistry()
      .getBold(JFaceResources.DEFAULT_FONT));
    tableLabel.setLayoutData(GridDataBuilder.createAligned().span(2, 1).build());

    createTreeArea(treeArea);
    createButtonBar(treeArea);
    // Must run after createButtonBar, because updateButtons uses every button field.
    updateButtons();
    pack(true);
  }

  private void createUserPanel(Composite parent)
  {
    Composite panel = new Composite(parent, SWT.NONE);
    panel.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    panel.setLayout(GridLayoutBuilder.
      create().margins(8, 5).build());
    userPanel = TooltipOwner.create(panel, getConnection(),
      getDatabase(), getCollection(), ObjectType.COLLECTION, Optional.empty());
  }

  private void createFilterBar(Composite parent)
  {
    Composite filterComposite = new Composite(parent, SWT.NONE);
    filterComposite.setLayoutData(GridDataBuilder.
      create().grab(true, false).build());
    filterComposite.setLayout(GridLayouts.columns(2));

    Label label = new Label(filterComposite, SWT.NONE);
    label.setText("Filter by role:");

    roleCombo = (Combo) WidgetFactory2.comboFactory.create(filterComposite);
    roleCombo.setLayoutData(GridDataBuilder.createAligned().
      minimumSize(4, 4).grab(true, false).build());
    roleCombo.addSelectionListener(new RoleFilterListener(this));
  }

  private void createTreeArea(Composite treeArea)
  {
    Composite tableAndButtons = new Composite(treeArea, SWT.NONE);
    tableAndButtons.setLayoutData(GridDataBuilder.createAligned().
      minimumSize(4, 4).grab(true, true).build());
    tableAndButtons.setLayout(GridLayouts.columns(1));

    Composite treeComposite = new Composite(tableAndButtons, SWT.NONE);
    treeComposite.setLayoutData(GridDataBuilder.createAligned().
      minimumSize(4, 4).grab(true, true).build());
    userTree = (Tree) WidgetFactory2.treeFactory.create(treeComposite);
    // Uses a single hidden-header column with weight 1, so TreeColumnLayout stretches it to the
    // tree's full width.
    userTree.setHeaderVisible(false);
    TreeColumn userColumn = new TreeColumn(userTree, SWT.NONE);
    TreeColumnLayout layout = new TreeColumnLayout();
    layout.setColumnData(userColumn, new ColumnWeightData(1));
    treeComposite.setLayout(layout);
    userViewer = new TreeViewer(userTree);
    // Wrapping the existing column lets the viewer's label provider draw its cells.
    new TreeViewerColumn(userViewer, userColumn);
    userViewer.setLabelProvider(new UserLabelProvider());
    userViewer.setContentProvider(new UsersTreeContentProvider());

    // The default ViewerComparator sorts elements by the text the label provider gives them.
    userViewer.setComparator(new ViewerComparator());
    // Every selection change recomputes the permissions and button states.
    userViewer.addSelectionChangedListener(e -> updateButtons());
    Menu menu = new Menu(userTree);
    userTree.setMenu(menu);
    menu.addMenuListener(new UserMenuListener(this, menu));
    userTree.addFocusListener(new UserFocusListener(this));
    ShortcutTable shortcuts = new ShortcutTable();
    // editUser checks the edit permission itself, so this key does nothing unless exactly one user
    // is selected on a writable tab.
    shortcuts.newBinding(ShortcutUtils.plainKeyMatcher()).setAction(this::editUser);
    // The remove shortcut drops users when the selection is all users, or revokes roles when it is
    // all roles; computePermissions never allows both at once, and both are off when read-only.
    shortcuts.bindAction(ShortcutAction.GENERAL_REMOVE_ITEM).setAction(() ->
    {
      Map permissions = computePermissions();
      if (Boolean.TRUE.equals(permissions.get(ALLOW_DROP_KEY)))
        dropSelectedUsers();
      else if (Boolean.TRUE.equals(permissions.get(ALLOW_REVOKE_KEY)))
        revokeRoles();
    });
    KeyListeners.attachTo(userTree, shortcuts);
    userTree.addMouseListener(new DoubleClickEditListener(this));
  }

  private Composite createButtonBar(Composite treeArea)
  {
    Composite buttonComposite = new Composite(treeArea, SWT.NONE);
    buttonComposite.setLayoutData(GridDataBuilder.createAligned().
      minimumSize(4, 4).grab(false, true).build());

    // macOS gets smaller padding values than other platforms (0 and 4 instead of 5 and 9).
    GridLayout layout = GridLayoutBuilder.createCompact().numColumns(1).
      equalWidth(false).margins(0, 0).padding(Platform.isMac() ? 0 : 5,
      Platform.isMac() ? 4 : 9, 0, 0).build();
    buttonComposite.setLayout(layout);

    addButton = new Button(buttonComposite, SWT.PUSH);
    addButton.setAlignment(SWT.CENTER);
    addButton.setText("Add...");
    addButton.setLayoutData(GridDataBuilder.createAligned().
      minimumSize(4, 4).grab(true, false).build());
    addButton.addSelectionListener(new AddButtonListener(this));

    editButton = new Button(buttonComposite, SWT.PUSH);
    editButton.setAlignment(SWT.CENTER);
    editButton.setText("Edit...");
    editButton.setLayoutData(GridDataBuilder.createAligned().
      minimumSize(4, 4).grab(true, false).build());
    editButton.addSelectionListener(new EditButtonListener(this));

    dropButton = new Button(buttonComposite, SWT.PUSH);
    dropButton.setAlignment(SWT.CENTER);
    dropButton.setText("Drop");
    dropButton.setLayoutData(GridDataBuilder.createAligned().
      minimumSize(4, 4).grab(true, false).build());
    dropButton.addSelectionListener(new DropButtonListener(this));

    grantButton = new Button(buttonComposite, SWT.PUSH);
    grantButton.setAlignment(SWT.CENTER);
    grantButton.setText("Grant Roles...");
    grantButton.setLayoutData(GridDataBuilder.createAligned().
      minimumSize(4, 4).grab(true, false).build());
    grantButton.addSelectionListener(new GrantButtonListener(this));

    revokeButton = new Button(buttonComposite, SWT.PUSH);
    revokeButton.setAlignment(SWT.CENTER);
    revokeButton.setText("Revoke Role");
    revokeButton.setLayoutData(GridDataBuilder.createAligned().
      minimumSize(4, 4).grab(true, false).build());
    revokeButton.addSelectionListener(new ApplySelectionListener(this));

    refreshButton = new Button(buttonComposite, SWT.PUSH);
    refreshButton.setAlignment(SWT.CENTER);
    refreshButton.setText("Refresh");
    refreshButton.setLayoutData(GridDataBuilder.createAligned().
      minimumSize(4, 4).grab(true, false).build());
    refreshButton.addSelectionListener(new RefreshButtonListener(this));

    return buttonComposite;
  }

  // -------------------------------------------------------------------------

  // Reloads the users of the database in the background and fills the tree
  @Override
  public void refresh()
  {
    // Only the tree and the add, edit and drop buttons are disabled while loading; grant and
    // revoke keep their state.
    if (!AppRuntime.promptForFeature(getShell(), Feature.USERS_TAB))
      return;
    userTree.setEnabled(false);
    addButton.setEnabled(false);
    editButton.setEnabled(false);
    dropButton.setEnabled(false);

    Display display = getShell().getDisplay();
    // The callbacks run through display::asyncExec, so they touch widgets on the UI thread after
    // the load finishes.
    connectionManager.loadUsers(
       getConnection(),
       database,
      users ->
      {
        // The tab may be closed before loading ends, so the callback stops if any widget it
        // touches is disposed.
        if (SwtUtils.anyDisposed(new Widget[] {userTree, addButton, editButton, dropButton}))
          return null;
        // These blanket enables are replaced by permission-based states, because populateTree ends
        // with updateButtons.
        userTree.setEnabled(true);
        addButton.setEnabled(true);
        editButton.setEnabled(true);
        dropButton.setEnabled(true);
        this.userStore = (UserRegistry) users;
        // The tree is filled with the current roleFilter before rebuildRoleFilter rebuilds the
        // combo entries from the new store.
        populateTree();
        rebuildRoleFilter();
        return null;
      },
      (Consumer<Throwable>) cause ->
      {
        // The load can fail after the tab is closed; then no dialog is shown.
        if (isDisposed())
          return;
        MessageDialogs.showErrorWithThrowable(getShell(),
          "Users", "Could not read users from database:", cause);
        Logger.warn(cause, "Cannot read users.");
      },
      display::asyncExec);
  }

  final void populateTree()
  {
    if (!AppRuntime.promptForFeature(getShell(), Feature.USERS_TAB))
      return;
    // Only users that match roleFilter reach the viewer, so a pending name outside the filter is
    // not found and is still cleared.
    List<DbUser> users = userStore.findUsersByRole(roleFilter);
    userViewer.setInput(users);
    if (!StringUtils.isBlank(pendingSelectUser))
    {
      users.stream().
      filter(user -> user.getName().equals(pendingSelectUser)).
        findFirst().
      ifPresent(user ->
      {
        // Expands the matching user one level to show its roles, then selects it and scrolls it
        // into view.
        userViewer.expandToLevel(user, 1);
        userViewer.setSelection(new StructuredSelection(user), true);
      });
      pendingSelectUser = null;
    }
    updateButtons();
  }

  // -------------------------------------------------------------------------

  final void addUser()
  {
    if (!AppRuntime.promptForFeature(getShell(), Feature.USERS_TAB))
      return;
    // The true argument opens the dialog in create mode; any result other than OK leaves
    // everything unchanged.
    UserEditDialog editDialog = new UserEditDialog(getShell(), true,
      connectionManager);
    editDialog.setContext(getConnection(), database);
    if (editDialog.open() != Dialog.OK)
      return;

    DbUser newDbUser = editDialog.getUser();
    // The new user is reported through the toolbar; this method does not add it to userStore
    // itself.
    appWindow.getToolbar().userChanged(createRef(), newDbUser);
    
    // When the new user lacks the filtered role it would stay hidden, so the filter is reset to
    // "<any>" first. For example, with filter read@a and a new user holding only dbOwner@a,
    // hasRole is false and the filter is reset.
    if (!newDbUser.hasRole(roleFilter))
    {
      roleFilter = new Role();
      populateTree();
      rebuildRoleFilter();
    }
    StructuredSelection selection = new StructuredSelection(newDbUser);
    userViewer.setSelection(selection, true);
  }

  // -------------------------------------------------------------------------

  final void editUser()
  {
    if (!AppRuntime.promptForFeature(getShell(), Feature.USERS_TAB))
      return;
    // Both a null and an empty selection mean there is nothing to edit.
    TreeItem[] selection = userTree.getSelection();
    if (selection == null || selection.length == 0)
      return;
    Map permissions = computePermissions();
    // The edit permission holds only for a single DbUser on a writable tab, so the instanceof
    // check below never fails for an edit that reaches it.
    if (!Boolean.TRUE.equals(permissions.get(ALLOW_EDIT_KEY)))
      return;
    Object selectedObject = selection[0].getData(); 
    if (selectedObject instanceof DbUser)
    {
      DbUser dbUser = (DbUser) selectedObject;
      UserEditDialog editDialog = new UserEditDialog(getShell(), false,
        connectionManager);
      editDialog.setContext(getConnection(), database);
      // The dialog edits a copy, so cancelling leaves the object shown in the tree unchanged.
      editDialog.setUser(dbUser.copy());
      if (editDialog.open() != Dialog.OK)
        return;
      // Passes the name from before the edit with the edited user, so receivers can find the entry
      // even if the name changed.
      appWindow.getToolbar().userRenamed(createRef(), dbUser.getName(),
        editDialog.getUser());
    }
  }

  // -------------------------------------------------------------------------

  final void copySelectedUsers()
  {
    if (!AppRuntime.promptForFeature(getShell(), Feature.USERS_TAB))
      return;
    TreeItem[] selection = userTree.getSelection();
    if (selection == null || selection.length == 0)
      return;
    // The shared list is cleared only when something is selected; selected role items are skipped,
    // so it may end up empty.
    copiedUsers.clear();
    for (final TreeItem item: selection)
    {
      if (item.getData() instanceof DbUser)
        copiedUsers.add(((DbUser) item.getData()).copy());
    }
    HashSet<Role> availableRoles = new HashSet<>();
    // Collects roles from every database on the connection, so a user's roles from any database
    // can be kept.
    for (String name: (List<String>) getConnection().getDatabaseNames())
      availableRoles.addAll(connectionManager.fetchRoles(getConnection(), name, true, true));
    for (DbUser user: copiedUsers)
      refreshUserRoles(user, availableRoles);
  }

  /**
   * Keeps only the user's roles that exist on the connection, matching on both name and database,
   * then rebuilds privileges from the child roles of the kept roles. It changes the user in place,
   * and copiedUsers holds copies of the users the tree shows. Example: roles read@a and x@b with only
   * read@a available leaves just read@a.
   */
  private void refreshUserRoles(DbUser user, HashSet<Role> availableRoles)
  {
    ArrayList<Role> userRoles = new ArrayList<>(user.getRoles());
    // The kept roles follow the iteration order of the available-role set, not the user's original
    // order.
    List<Role> validRoles = availableRoles.stream().filter(
      role -> userRoles.stream().anyMatch(ur -> ur.getName().equals(role.getName()) && ur.getDatabase().equals(role.getDatabase()))).
    toList();
    // Privileges become the flattened child roles of the kept roles; for example, a kept role with
    // children x and y gives [x, y].
    List newPrivileges =
      validRoles.stream().flatMap(tr -> tr.getChildRoles().stream()).collect(Collectors.toList());
    user.setRoles(validRoles);
    user.setPrivileges(newPrivileges);
  }

  // -------------------------------------------------------------------------

  final void pasteUsers()
  {
    // The cheap checks come before the feature prompt, so an empty clipboard or a read-only tab
    // never shows the prompt.
    if (copiedUsers.isEmpty())
      return;
    if (isReadOnly())
      return;
    if (!AppRuntime.promptForFeature(getShell(), Feature.USERS_TAB))
      return;
    // Copies again so that insertUsers' changes to the database and name never reach the shared
    // list, which can then be pasted again.
    List toInsert = copiedUsers.stream().
      map(user -> user.copy()).
      collect(Collectors.toList());
    insertUsers(toInsert);
  }

  private void insertUsers(List<DbUser> users)
  {
    if (users.isEmpty())
      return;
    // Filled by TableEditorPage; on any cancel, or when nothing is left to insert, the actions are
    // polled from the head and run first-in, first-out.
    LinkedList<Runnable> undoActions = new LinkedList<>();
    HashSet<Role> availableRoles = new HashSet<>();
    try
    {
      // If fetching roles fails, an error is shown and the method returns before any user is
      // changed or inserted.
      for (String name: (List<String>) getConnection().getDatabaseNames())
      {
        availableRoles.addAll(connectionManager.fetchRoles(getConnection(),
          name, true, true));
      }
    }
    catch (Exception cause)
    {
      MessageDialogs.
        showThrowableDialog(getShell(), "Operation status",
        cause); 
      return;
    }
    // Pasted users are moved to this tab's database before validation and insertion.
    users.forEach(user -> user.setDatabase(getDatabase()));
    List avaibleUsers = userStore.getUsers();

    // Each PendingUser records its problems; users without problems skip the problem dialog.
    List<PendingUser> toUpdateList = users.stream().map(
      user -> checkUser(user, availableRoles, avaibleUsers)).toList();
    List<PendingUser> problemList = toUpdateList.stream().
      filter(toUpdate -> toUpdate.hasProblems()).
      collect(Collectors.toList());

    if (!problemList.isEmpty())
    {
      final TableEditorPage dialog = new TableEditorPage(getShell());
      dialog.configure(getConnection(), getDatabase(), connectionManager);
      // The dialog gets the same PendingUser objects that toUpdateList holds, so whatever it sets
      // on them is seen by the filter below.
      dialog.setItems(problemList);
      dialog.setUndoActions(undoActions);
      if (dialog.open() != Dialog.OK)
      {
        while (!undoActions.isEmpty())
          undoActions.poll().run();
        return;
      }
    }

    // Only entries flagged needsConfirmation go on; applyPendingName applies any requested rename
    // to the user in place.
    final List<PendingUser> validusers = toUpdateList.stream().
      filter(user -> user.needsConfirmation).
      map(user -> applyPendingName(user)).
      collect(Collectors.toList());

    if (validusers.isEmpty())
    {
      while (!undoActions.isEmpty())
        undoActions.poll().run();
      return;
    }

    final ConfirmInsertDialog dialog2 = new ConfirmInsertDialog(getShell());
    dialog2.setItems(validusers);

    if (dialog2.open() != Dialog.OK)
    {
      while (!undoActions.isEmpty())
        undoActions.poll().run();
      return;
    }

    List storedUsers = new ArrayList();
    Map failedUsers = new HashMap();
    OperationResult result;
    for (PendingUser user : validusers)
    {
      // An entry with overwrite requested goes through tryGrant (replaceUser); the toolbar is told
      // the name was dropped and then changed. Other entries go through tryRevoke (insertUser) and
      // are reported only as changed.
      if ((Boolean) user.overwriteRequested.orElse(false))
      {
        result = tryGrant(getConnection(), database, user.user, connectionManager);
        if (result.state == OperationState.Done)
        {
          DbUser dbUser = (DbUser) result.getModel();
          appWindow.getToolbar().usersDropped(createRef(), List.of(dbUser.getName()));
          appWindow.getToolbar().userChanged(createRef(), dbUser);
          storedUsers.add(dbUser);
        }
        else
        {
          // Failures are collected, keyed by the user, and the loop continues with the remaining
          // users.
          failedUsers.put(result.model, result.failure);
        }
      }
      else
      {
        result = tryRevoke(getConnection(), database, user.user, connectionManager);
        if (result.state == OperationState.Done)
        {
          DbUser dbUser = (DbUser) result.getModel();
          appWindow.getToolbar().userChanged(createRef(), dbUser);
          storedUsers.add(dbUser);
        }
        else
        {
          failedUsers.put(result.model, result.failure);
        }
      }
    }

    int successCount = storedUsers.size();
    int failedCount = failedUsers.size();

    // A count below 2 picks " was", so 0 or 1 gives "... was inserted." and 3 gives "3 ... were
    // inserted."
    String successMessage = successCount + " " +
      Localizer.pluralize("user", successCount) +
      ((successCount < 2) ? " was" : " were") + 
      " inserted.";

    // If nothing failed, an info message is shown; otherwise one error dialog lists the success
    // line (when any) and one formatted line per failed user.
    if (failedCount == 0)
    {
      MessageDialogs.
        showInfoMessage(getShell(), "Operation status", 
        successMessage);
    }
    else
    {
      StringBuilder builder = new StringBuilder();
      for (Map.Entry entry: (Set<Map.Entry>) failedUsers.entrySet())
      {
        builder.append(ErrorMessages.format(
          "User: " + ((DbUser) entry.getKey()).getName(), (Throwable) entry.getValue()));
        builder.append("\n");
      }
      String failureMessage = failedCount + " " +
        Localizer.pluralize("user", failedCount) +
        ((failedCount < 2) ? " was" : " were") + 
        " failed.\n" +
        builder.toString();

      String statusMessage = (successCount > 0 ? successMessage + "\n" : "")
        + (failedCount > 0 ? failureMessage + "\n" : "");

      MessageDialogs.
        showErrorMessage(getShell(), "Operation status", 
          statusMessage);
    }
  }

  /**
   * Catches any exception from replaceUser and returns it in the result, so one failure does not
   * stop the insert loop.
   */
  private OperationResult tryGrant(Connection connection, String database,
    DbUser user, RoleManager connectionManager)
  {
    try { connectionManager.replaceUser(connection, database, user); }
    catch (Exception e) { return new OperationResult(this, user, e); }
    return new OperationResult(this, user);
  }

  /**
   * Same pattern as tryGrant, but calls insertUser.
   */
  private OperationResult tryRevoke(Connection connection, String database,
    DbUser user, RoleManager connectionManager)
  {
    try { connectionManager.insertUser(connection, database, user); }
    catch (Exception e) { return new OperationResult(this, user, e); }
    return new OperationResult(this, user);
  }

  private PendingUser applyPendingName(PendingUser validuser)
  {
    // When a rename was requested but no new name was given, the current name is kept.
    if ((Boolean) validuser.renameRequested.orElse(false))
    {
      String oldName = validuser.user.getName();
      String newName = (String) validuser.newName.orElse(oldName);
      validuser.user.setName(newName);
    }
    return validuser;
  }

  private PendingUser checkUser(DbUser user, Set<Role> availableRoles, List<DbUser> currentUsers)
  {
    PendingUser pending = new PendingUser(this, user);
    // The duplicate check is an exact, case-sensitive name match against the users currently in
    // the store.
    if (currentUsers.stream().anyMatch(storedUser -> storedUser.getName().equals(user.getName()))) 
      pending.addProblem(ValidationProblem.DUPLICATE_NAME);
    // Roles are checked by name only, unlike refreshUserRoles, which also matches the database;
    // read@x passes when only read@y exists. A user can get both problems.
    List invalidRoles = user.getRoles().stream().filter(role -> {
        return availableRoles.stream().noneMatch(storedRole -> storedRole.getName().equals(role.getName()));
    }).collect(Collectors.toList());
    if (!invalidRoles.isEmpty())
    {
      pending.addProblem(ValidationProblem.NON_EXISTING_ROLE);
      pending.setConflictingRoles(invalidRoles);
    }
    return pending;
  }

  // -------------------------------------------------------------------------

  @SuppressWarnings("unchecked")
  final void dropSelectedUsers()
  {
    if (!AppRuntime.promptForFeature(getShell(), Feature.USERS_TAB))
      return;
    TreeItem[] selection = userTree.getSelection();
    if (selection == null || selection.length == 0)
      return;
    // Only DbUser items are collected; selected role items are ignored, and an all-role selection
    // returns without a prompt.
    List<DbUser> dbUsers = new ArrayList<>();
    for (final TreeItem item : selection)
    {
      if (item.getData() instanceof DbUser)
        dbUsers.add((DbUser) item.getData());
    }
    if (dbUsers.isEmpty())
      return;
    // Names the user for a single drop, for example Drop user "u1"?, and gives only the count
    // otherwise, for example Drop 3 users?.
    String prompt = dbUsers.size() == 1
      ? "Drop user \"" + dbUsers.get(0).getName() +
        "\"?" : "Drop " + dbUsers.size() + " users?";
    if (!MessageDialogs.confirmYesNo(getShell(),
      "Drop User", prompt))
      return;

    Display display = getShell().getDisplay();
    // Both callbacks are run on the UI thread through display::asyncExec after the drop work
    // finishes.
    connectionManager.dropUsers(getConnection(), database, dbUsers,
      onUserDropped(),
      (remainingUsers, failedUser, cause) -> onUserDropFailed(
        (List<DbUser>) remainingUsers, (DbUser) failedUser, (Throwable) cause),
      display::asyncExec);
  }

  /**
   * Passes the names in remainingUsers to the toolbar as dropped, then shows the error; a null
   * failedUser gives an empty name between the quotes.
   */
  private void onUserDropFailed(List<DbUser> remainingUsers, DbUser failedUser,
    Throwable cause)
  {
    if (isDisposed())
      return;
    appWindow.getToolbar().usersDropped(createRef(), remainingUsers.stream().
      map(DbUser::getName).collect(Collectors.toList()));
    String userName = "";
    if (failedUser != null)
      userName = failedUser.getName();

    MessageDialogs.showErrorWithThrowable(getShell(),
      "Drop Users", "Failed to drop user \"" + userName + "\"", cause);
  }

  private Consumer<List<DbUser>> onUserDropped()
  {
    // Checks for disposal first, because the callback can arrive after the tab has closed.
    return remainingUsers ->
    {
      if (isDisposed())
        return;
      appWindow.getToolbar().usersDropped(createRef(),
        remainingUsers.stream().
      map(DbUser::getName).collect(Collectors.toList()));
    };
  }

  // -------------------------------------------------------------------------

  final void grantRoles()
  {
    // The role dialog opens before the selection is read; if the selection is empty afterwards,
    // the chosen roles are discarded without an error.
    if (!AppRuntime.promptForFeature(getShell(), Feature.USERS_TAB))
      return;
    final GrantRolesDialog rolesDialog = new GrantRolesDialog(getShell(),
      connectionManager, getConnection(), database);
    rolesDialog.setActionLabel("Grant");
    if (rolesDialog.open() != Dialog.OK)
      return;

    List selectedRoles = rolesDialog.getSelectedRoles();
    List grantedUsers = new ArrayList();

    TreeItem[] selection = userTree.getSelection();
    if (selection == null || selection.length == 0)
      return;
    for (final TreeItem item : selection)
    {
      // Only user items receive the roles; role items in the selection are skipped.
      if (item.getData() instanceof DbUser)
        grantedUsers.add((DbUser) item.getData());
    }

    Display display = getShell().getDisplay();
    connectionManager.grantRolesTo(getConnection(), grantedUsers, selectedRoles,
      onRolesGranted(),
      (remainingRoles, failedUser, cause) -> onRoleGrantFailed(
        (List) remainingRoles, (DbUser) failedUser, (Throwable) cause),
      display::asyncExec);
  }

  private void onRoleGrantFailed(List remainingRoles, DbUser failedUser,
    Throwable cause)
  {
    if (isDisposed())
      return;
    // Even on failure, the combo and the tree labels are rebuilt before the error is shown.
    rebuildRoleFilter();
    userViewer.refresh(true);
    String userName = "";
    if (failedUser != null)
      userName = failedUser.getName();

    MessageDialogs.showErrorWithThrowable(getShell(),
      "Grant Roles", "Failed to grant roles to user " + userName, cause);
  }

  private Consumer onRolesGranted()
  {
    return remainingRoles ->
    {
      if (isDisposed())
        return;
      rebuildRoleFilter();
      userViewer.refresh(true);
      // The list handed in is passed to usersChanged, which reads each element as a DbUser.
      usersChanged((List) remainingRoles);
    };
  }

  /** Every users tab of the database shows (and edits) the users as the grant or revoke left them. */
  private void usersChanged(List users)
  {
    for (DbUser user : (List<DbUser>) users)
      appWindow.getToolbar().userChanged(createRef(), user.copy());
  }

  // -------------------------------------------------------------------------

  @SuppressWarnings("unchecked")
  final void revokeRoles()
  {
    if (!AppRuntime.promptForFeature(getShell(), Feature.USERS_TAB))
      return;
    // Maps each user to the roles to revoke from it, grouped by the tree parent of each selected
    // role item.
    Map rolesByUser = new HashMap();
    TreeItem[] selection = userTree.getSelection();
    if (selection == null || selection.length == 0)
      return;
    // Confirmation is asked before the selection is grouped, so it is asked even when no role
    // items are selected.
    if (!MessageDialogs.confirmYesNo(getShell(),
      "Revoke Roles", "Revoke selected user roles?"))
      return;
    // Users selected directly are ignored; for example, selecting read@a and write@a under u1 and
    // read@b under u2 gives {u1: [read@a, write@a], u2: [read@b]}.
    for (final TreeItem item : selection)
    {
      if (item.getData() instanceof Role)
      {
        Role role = (Role) item.getData();
        List list = (List) rolesByUser.computeIfAbsent(
          (DbUser) item.getParentItem().getData(), user -> new ArrayList());
        list.add(role);
      }
    }

    Display display = getShell().getDisplay();
    // The whole grouping goes to revokeRoles in one call; the callbacks run on the UI thread.
    connectionManager.revokeRoles(
      getConnection(),  
      rolesByUser,
      onRolesRevoked(),
      (v, failedUser, cause) -> onRoleRevokeFailed(
        (List) v, (DbUser) failedUser, (Throwable) cause),
      display::asyncExec);
  }

  /**
   * Mirrors onRoleGrantFailed: the combo and tree are rebuilt, then the error names the user, or
   * is blank when failedUser is null.
   */
  private void onRoleRevokeFailed(List v, DbUser failedUser, Throwable cause)
  {
    if (isDisposed())
      return;
    rebuildRoleFilter();
    userViewer.refresh(true);

    String userName = "";
    if (failedUser != null)
      userName = failedUser.getName();

    MessageDialogs.showErrorWithThrowable(getShell(),
      "Revoke Roles", "Failed to revoke roles from user " + userName,
      cause);
  }

  private Consumer onRolesRevoked()
  {
    // On success, the combo and tree are rebuilt and each user in v is reported to the toolbar as
    // changed.
    return v ->
    {
      if (isDisposed())
        return;
      rebuildRoleFilter();
      userViewer.refresh(true);
      usersChanged((List) v);
    };
  }

  // -------------------------------------------------------------------------

  public void addUserEntry(DbUser user)
  {
    // The tree is refilled with the current filter, and the combo is rebuilt because the user may
    // bring new roles.
    userStore.addUser(user);
    populateTree();
    rebuildRoleFilter();
  }

  public void replaceUser(String oldName, DbUser newUser)
  {
    // Looks up by the old name so that a renamed user is matched; if no user is found, the new
    // user is added instead.
    DbUser current = userStore.findUserByName(oldName);
    if (current == null)
    {
      addUserEntry(newUser);
      return;
    }
    // Copies into the existing object so the tree element stays the same, then refreshes only that
    // element's labels.
    current.copyFrom(newUser);
    userViewer.refresh(current, true);
    rebuildRoleFilter();
  }

  public void removeUsers(List<String> userNames)
  {
    // Names not found in the store are skipped by the null filter.
    userNames.stream().
      map(userStore::findUserByName).
      filter(Objects::nonNull).
      forEach(userStore::removeUser);
    userViewer.refresh(true);
    rebuildRoleFilter();
  }

  private void rebuildRoleFilter()
  {
    // The option list and the combo are rebuilt in step, so each combo index maps to the same
    // position in roleFilterOptions.
    roleFilterOptions.clear();
    roleFilterOptions.add(new Role());
    roleCombo.removeAll();
    roleCombo.add("<any>");
    if (roleFilter.getName().isEmpty())
      roleCombo.select(0);
    // Keys and values arrive sorted, so the entries are ordered. For example, {a: [read, write],
    // b: [read]} gives "<any>", "a @ read", "a @ write" and "b @ read" at indexes 0 to 3, and a
    // filter Role(b, read) selects 3.
    SortedMap db2roles = userStore.getDatabasesByRole();
    int index = 1;
    for (String db: (Set<String>) db2roles.keySet())
      for (String row: (SortedSet<String>) db2roles.get(db))
      {
        Role role = new Role(db, row);
        roleFilterOptions.add(role);
        roleCombo.add(db + " @ " + row);
        if (role.matches(roleFilter))
          roleCombo.select(index);
        index++;
      }
    // removeAll cleared the selection, so an index of -1 means the filtered role no longer exists;
    // the filter is then reset to "<any>".
    if (roleCombo.getSelectionIndex() < 0)
    {
      roleCombo.select(0);
      roleFilter = new Role();
    }
  }

  // -------------------------------------------------------------------------

  final Map computePermissions()
  {
    // Returns a raw map from the permission keys to Booleans, with every key present.
    Map result = new HashMap();
    TreeItem[] selection = userTree.getSelection();
    boolean noItemsSelected = selection == null || selection.length == 0;
    if (noItemsSelected)
    {
      result.put(ALLOW_EDIT_KEY, false);
      result.put(ALLOW_DROP_KEY, false);
      result.put(ALLOW_GRANT_KEY, false);
      result.put(ALLOW_REVOKE_KEY, false);
      result.put(COPY_USER_KEY, false);
      return result;
    }
    setEditPermission(selection, result);
    // Drop, grant and copy need an all-user selection that is not also all-role, and revoke needs
    // the reverse; read-only mode turns off everything except copy.
    boolean allUsersSelected = SelectionKinds.allUsers(selection);
    boolean allRolesSelected = SelectionKinds.allRoles(selection);
    boolean isNormalUserSelection = allUsersSelected && !allRolesSelected;
    boolean allowDrop = isNormalUserSelection;
    boolean allowGrant = isNormalUserSelection;
    boolean allowRevoke = allRolesSelected && !allUsersSelected;
    boolean allowCopy = isNormalUserSelection;
    boolean readOnly = isReadOnly();
    result.put(ALLOW_DROP_KEY, allowDrop && !readOnly);
    result.put(ALLOW_GRANT_KEY, allowGrant && !readOnly);
    result.put(ALLOW_REVOKE_KEY, allowRevoke && !readOnly);
    result.put(COPY_USER_KEY, allowCopy);
    return result;
  }

  private void setEditPermission(TreeItem[] selection, Map result)
  {
    // Edit is allowed only for exactly one selected item that is a DbUser, on a writable tab.
    if (selection.length > 1)
      result.put(ALLOW_EDIT_KEY, false);
    else if (!(selection[0].getData() instanceof DbUser))
      result.put(ALLOW_EDIT_KEY, false);
    else
      result.put(ALLOW_EDIT_KEY, !isReadOnly());
  }

  private void updateButtons()
  {
    Map permissions = computePermissions();
    // Add depends only on read-only mode, and Refresh is always enabled; the unboxing below never
    // sees null, because computePermissions fills every key.
    addButton.setEnabled(!isReadOnly());
    editButton.setEnabled((Boolean) permissions.get(ALLOW_EDIT_KEY));
    dropButton.setEnabled((Boolean) permissions.get(ALLOW_DROP_KEY));
    grantButton.setEnabled((Boolean) permissions.get(ALLOW_GRANT_KEY));
    revokeButton.setEnabled((Boolean) permissions.get(ALLOW_REVOKE_KEY));
    refreshButton.setEnabled(true);
  }

  // -------------------------------------------------------------------------

  @SuppressWarnings("unchecked")
  public PasswordConversionHandler getState()
  {
    PasswordConversionHandler state = new PasswordConversionHandler();
    saveState(state);
    // The connection id is saved only when a connection exists; otherwise the key is left out.
    if (getConnection() != null)
      state.put("connectionId", getConnection().getId().toString());
    return state;
  }
  
  private void saveState(PasswordConversionHandler state)
  {
    state.putUserPanel(userPanel);
    // A null database is saved as an empty string, so restoring it gives "" rather than null.
    state.put("database", Strings.nullToEmpty(database));
  }
    
  private void restoreState(PasswordConversionHandler state)
  {
    // Only the database is restored here; the connection is restored separately through
    // restoreConnection in the state constructor.
    this.database = (String) state.get("database");
  }

  // -------------------------------------------------------------------------

  @Override
  public TabDescriptorBase getSavedState()
  {
    // Builds a new state object on each call through getState.
    return getState();
  }

  // -------------------------------------------------------------------------
}
