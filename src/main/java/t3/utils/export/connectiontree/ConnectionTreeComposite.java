/*
 * Builds a toolbar and a pop-up menu over a connection tree viewer that let the user add, rename
 * and remove collections and databases, and refresh a connection. Every action starts from
 * getSelectedNode and picks the parent to work under from the node's type. It then asks for a name
 * through a validated text dialog and updates the model node plus the shared collections or
 * databases set. Finally it refreshes the viewer, selects the result and calls updateToolItems so
 * button states follow the new selection. loadCollections fills the tree from the connection
 * definitions that carry a given id.
 */
package t3.utils.export.connectiontree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.model.ConnectionDefinition;
import app.utils.NamingRules;
import app.utils.connman.Connection;
import app.utils.gui.AcceleratorWidget;
import t3.utils.gui.dialogs.TextInputDialog;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.ProjectNode;
import t3.utils.tree.TreeContentProvider;
import t3.utils.tree.group.DatabaseGroup;

public class ConnectionTreeComposite extends Composite {
  /**
   * Collections and databases created or removed here. The constructor keeps the caller's sets, so
   * callers see every change, and the remove buttons are enabled only for nodes held in these
   * sets.
   */
  protected final Set<CollectionTarget> collections;
  protected final Set<ContainerNode> databases;
  protected ToolBar toolBar;
  protected ToolItem addCollectionItem;
  protected ToolItem renameCollectionItem;
  protected ToolItem removeCollectionItem;
  protected ToolItem addDatabaseItem;
  protected ToolItem removeDatabaseItem;
  protected ToolItem refreshItem;
  /**
   * Null when the one-argument constructor is used, so setTreeViewer must supply a viewer before
   * createContextMenu or any action runs; only getSelectedNode tolerates null.
   */
  protected TreeViewer treeViewer;
  protected Menu contextMenu;
  /**
   * Definitions scanned by loadCollections; with the one-argument constructor this list is empty,
   * so loadCollections only refreshes the tree.
   */
  private final List<ConnectionDefinition> connectionDefinitions;

  public ConnectionTreeComposite(Composite parent) {
    this(parent, null, new HashSet<>(), new HashSet<>(), new ArrayList<>());
  }

  public ConnectionTreeComposite(Composite parent, TreeViewer treeViewer, Set<CollectionTarget> collections,
                                 Set<ContainerNode> databases, List<ConnectionDefinition> connectionDefinitions) {
    super(parent, SWT.NONE);
    this.treeViewer = treeViewer;
    this.collections = collections;
    this.databases = databases;
    this.connectionDefinitions = connectionDefinitions;
    // The toolbar is created here with every item disabled; updateToolItems must be called once a
    // selection exists to enable them.
    createToolBar();
  }

  public void setTreeViewer(TreeViewer treeViewer) {
    this.treeViewer = treeViewer;
  }

  public Set<CollectionTarget> getCollections() {
    return collections;
  }

  public Set<ContainerNode> getDatabases() {
    return databases;
  }

  /**
   * Adds five push items in this order: add collection, remove collection, add database, remove
   * database, refresh. Each starts disabled and is bound to a listener that receives this
   * composite.
   */
  protected void createToolBar() {
    toolBar = (ToolBar) WidgetFactory2.TOOL_BAR.create(this);
    toolBar.setLayout(GridLayoutBuilder.create().build());
    toolBar.setLayoutData(GridDataBuilder.create().build());
    addCollectionItem = new ToolItem(toolBar, SWT.PUSH);
    addCollectionItem.setText("Add collection");
    addCollectionItem.setToolTipText("Add collection");
    addCollectionItem.setImage(IconRegistry.getImage(IconKey.CollectionAdd));
    addCollectionItem.setEnabled(false);
    addCollectionItem.addSelectionListener(new AddCollectionListener(this));
    removeCollectionItem = new ToolItem(toolBar, SWT.PUSH);
    removeCollectionItem.setText("Remove collection");
    removeCollectionItem.setToolTipText("Remove collection");
    removeCollectionItem.setImage(IconRegistry.getImage(IconKey.CollectionRemove));
    removeCollectionItem.setEnabled(false);
    removeCollectionItem.addSelectionListener(new RemoveCollectionListener(this));

    addDatabaseItem = new ToolItem(toolBar, SWT.PUSH);
    addDatabaseItem.setText("Add database");
    addDatabaseItem.setToolTipText("Add database");
    addDatabaseItem.setImage(IconRegistry.getImage(IconKey.DatabaseAdd));
    addDatabaseItem.setEnabled(false);
    addDatabaseItem.addSelectionListener(new AddDatabaseListener(this));
    removeDatabaseItem = new ToolItem(toolBar, SWT.PUSH);
    removeDatabaseItem.setText("Remove database");
    removeDatabaseItem.setToolTipText("Remove database");
    removeDatabaseItem.setImage(IconRegistry.getImage(IconKey.DatabaseRemove));
    removeDatabaseItem.setEnabled(false);
    removeDatabaseItem.addSelectionListener(new RemoveDatabaseListener(this));
    refreshItem = new ToolItem(toolBar, SWT.PUSH);
    refreshItem.setText("Refresh");
    refreshItem.setToolTipText("Refresh");
    refreshItem.setImage(IconRegistry.getImage(IconKey.Refresh));
    refreshItem.setEnabled(false);
    refreshItem.addSelectionListener(new RefreshListener(this));
  }

  /**
   * Requires a non-null treeViewer. The menu is created empty on the tree's shell and attached to
   * the tree; its entries are built by fillContextMenu.
   */
  public void createContextMenu() {
    final Tree tree = treeViewer.getTree();

    contextMenu = new Menu(tree.getShell(), SWT.POP_UP);
    tree.setMenu(contextMenu);
    contextMenu.addMenuListener(new ContextMenuListener(this));
  }

  /**
   * Rebuilds the menu for the current selection. Old items are disposed first, so repeated
   * openings don't pile up entries. Enablement follows the same type rules as updateToolItems, and
   * refresh is disabled when nothing is selected.
   */
  protected void fillContextMenu() {
    final MenuItem[] items = contextMenu.getItems();
    for (MenuItem item : items) {
      item.dispose();
    }
    final ConnectionTab selectedResourceNode = this.getSelectedNode();
    final AcceleratorWidget addCollectionItem = new AcceleratorWidget(contextMenu, SWT.NONE);
    addCollectionItem.setText("Add collection");
    addCollectionItem.setImage(IconRegistry.getImage(IconKey.CollectionAdd));
    addCollectionItem.setEnabled(selectedResourceNode instanceof ContainerNode
        || selectedResourceNode instanceof DatabaseGroup
        || selectedResourceNode instanceof CollectionTarget);
    addCollectionItem.addSelectionListener(new AddCollectionMenuListener(this));
    final AcceleratorWidget removeCollectionItem = new AcceleratorWidget(contextMenu, SWT.NONE);
    removeCollectionItem.setText("Remove collection");
    removeCollectionItem.setImage(IconRegistry.getImage(IconKey.CollectionRemove));
    removeCollectionItem.setEnabled(collections.contains(selectedResourceNode));
    removeCollectionItem.addSelectionListener(new RemoveCollectionMenuListener(this));
    final AcceleratorWidget addDatabaseItem = new AcceleratorWidget(contextMenu, SWT.NONE);
    addDatabaseItem.setText("Add database");
    addDatabaseItem.setImage(IconRegistry.getImage(IconKey.DatabaseAdd));
    addDatabaseItem.setEnabled(selectedResourceNode instanceof ProjectNode
        || selectedResourceNode instanceof ContainerNode
        || selectedResourceNode instanceof CollectionTarget);
    addDatabaseItem.addSelectionListener(new AddDatabaseMenuListener(this));
    final AcceleratorWidget removeDatabaseItem = new AcceleratorWidget(contextMenu, SWT.NONE);
    removeDatabaseItem.setText("Remove database");
    removeDatabaseItem.setImage(IconRegistry.getImage(IconKey.DatabaseRemove));
    removeDatabaseItem.setEnabled(databases.contains(selectedResourceNode));
    removeDatabaseItem.addSelectionListener(new RemoveDatabaseMenuListener(this));
    final AcceleratorWidget refreshItem = new AcceleratorWidget(contextMenu, SWT.NONE);
    refreshItem.setText("Refresh");
    refreshItem.setImage(IconRegistry.getImage(IconKey.Refresh));
    refreshItem.setEnabled(selectedResourceNode != null);
    refreshItem.addSelectionListener(new RefreshMenuListener(this));
    // Only the refresh entry shows a keyboard accelerator, taken from the refresh-all shortcut.
    refreshItem.setAccelerator(ShortcutAction.CONNECTION_TREE_REFRESH_ALL.getFirstAccelerator());
  }

  /**
   * Records the new collection in collections and in pathKeys as database name, dot, collection
   * name, so "shop" and "orders" give "shop.orders". It then refreshes the collection's group and
   * selects and reveals it. Nothing changes if the dialog is cancelled or the selection has no
   * collection parent.
   */
  public void addCollection() {
    CollectionTarget newCollection = editCollection("Add New Collection");
    if (newCollection != null) {
      collections.add(newCollection);
      pathKeys.add(newCollection.getDatabaseName() + "." + newCollection.getName());
      treeViewer.refresh(newCollection.getGroup(), true);
      final StructuredSelection newSelection = new StructuredSelection(newCollection);
      treeViewer.setSelection(newSelection, true);
      updateToolItems();
    }
  }

  /**
   * Acts only when a CollectionTarget is selected. The node detaches itself via remove before the
   * set and its group's view are updated.
   */
  public void removeCollection() {
    final ConnectionTab selectedNode = getSelectedNode();
    if (selectedNode instanceof CollectionTarget) {
      final CollectionTarget collectionNode = (CollectionTarget) selectedNode;
      collectionNode.remove();
      collections.remove(collectionNode);
      treeViewer.refresh(collectionNode.getGroup(), true);
      updateToolItems();
    }
  }

  /**
   * Reuses editCollection, which renames a selected CollectionTarget in place. The collections set
   * is not touched because the same object keeps its place in it.
   */
  public void renameCollection() {
    CollectionTarget newCollection = editCollection("Rename Collection");
    if (newCollection != null) {
      treeViewer.refresh(newCollection.getGroup(), true);
      final StructuredSelection newSelection = new StructuredSelection(newCollection);
      treeViewer.setSelection(newSelection, true);
    }
  }

  /**
   * Resolves the database node that will own the collection from the selection: the node itself, a
   * DatabaseGroup's database, or a collection's group's database. The title string decides rename
   * versus create, and only "Rename Collection" with a selected collection edits that object.
   * Returns null on cancel or for any other selection type.
   */
  protected CollectionTarget editCollection(String title) {
    final ConnectionTab selectedResourceNode = getSelectedNode();
    final ContainerNode collectionGroup;
    CollectionTarget collection = null;
    if (selectedResourceNode instanceof ContainerNode) {
      collectionGroup = (ContainerNode) selectedResourceNode;
    } else if (selectedResourceNode instanceof DatabaseGroup) {
      collectionGroup = ((DatabaseGroup) selectedResourceNode).getDatabase();
    } else if (selectedResourceNode instanceof CollectionTarget) {
      collectionGroup = ((CollectionTarget) selectedResourceNode).getGroup().getDatabase();
      if ("Rename Collection".equals(title)) {
        collection = (CollectionTarget) selectedResourceNode;
      }
    } else {
      return null;
    }
    // The dialog starts with the current name when renaming and empty otherwise; the validator
    // checks names against the resolved database node.
    final TextInputDialog inputDialog = new TextInputDialog(
        Display.getCurrent().getActiveShell(), title,
        "Please enter a name for the collection:", collection != null ? collection.getName() : "",
        createCollectionNameValidator(collectionGroup), false);

    if (inputDialog.open() == Window.OK) {
      if (collection != null) {
        collection.setName(inputDialog.getValue());
      } else {
        // A new collection is created under the database's collections group; adding it to
        // collections is left to the caller.
        collection = new CollectionTarget(inputDialog.getValue(), collectionGroup.getCollectionsGroup());
      }
      return collection;
    }
    return null;
  }

  /**
   * The parent project comes from the selection: the project itself, a database's project, or a
   * collection's database's project. Any other selection returns without showing a dialog.
   */
  public void addDatabase() {
    final ConnectionTab selectedItem = getSelectedNode();
    final ProjectNode parentGroup;
    if (selectedItem instanceof ProjectNode) {
      parentGroup = (ProjectNode) selectedItem;
    } else if (selectedItem instanceof ContainerNode) {
      parentGroup = ((ContainerNode) selectedItem).getProject();
    } else if (selectedItem instanceof CollectionTarget) {
      parentGroup = ((CollectionTarget) selectedItem).getDatabase().getProject();
    } else {
      return;
    }
    final TextInputDialog inputDialog = new TextInputDialog(
        Display.getCurrent().getActiveShell(), "Add New Database",
        "Please enter a name for the database:", "",
        createDatabaseNameValidator(parentGroup));
    if (inputDialog.open() == Window.OK) {
      final String value = inputDialog.getValue();
      // The whole tree is refreshed rather than one node, then the new database is selected and
      // revealed.
      final ContainerNode newDatabase = new ContainerNode(value, parentGroup);
      databases.add(newDatabase);
      treeViewer.refresh(true);
      final StructuredSelection newSelection = new StructuredSelection(newDatabase);
      treeViewer.setSelection(newSelection, true);
      updateToolItems();
    }
  }

  /**
   * Detaches the database from its project before dropping it from databases, then refreshes the
   * whole tree.
   */
  public void removeDatabase() {
    final ConnectionTab selectedItem = getSelectedNode();
    if (selectedItem instanceof ContainerNode) {
      final ContainerNode container = (ContainerNode) selectedItem;
      container.getProject().removeDatabase(container);
      databases.remove(container);
      treeViewer.refresh(true);
      updateToolItems();
    }
  }

  /**
   * Uses the first selected item. The refresh itself is delegated to the application, which
   * receives reloadAndSelect as the callback. That callback captures the node's connection so the
   * selection can be restored afterwards.
   */
  public void refresh() {
    Object selectedData = getSelectedData();
    if (selectedData instanceof ConnectionTab) {
      Runnable refresher = () -> reloadAndSelect(((ConnectionTab) selectedData).getConnection());
      AppWindow.getInstance().getMongoApp().refreshConnection(((ConnectionTab) selectedData).getConnection(), selectedData, refresher);
    }

  }

  /**
   * Rebuilds the viewer's input list in place, so the viewer keeps the same list object. The
   * previous roots are copied first because clear empties the list they are compared against. A
   * connection from the tree panel is kept only if a ProjectNode built from it equals one of the
   * old roots, so connections not shown before stay hidden.
   */
  private void reloadAndSelect(Connection selectedConnection) {
    // rebuild the top level nodes, keeping only those that were shown before
    List<ProjectNode> rootNodes = (List<ProjectNode>) treeViewer.getInput();

    if (rootNodes != null) {

      List<ProjectNode> previousRoots = List.copyOf(rootNodes);
      rootNodes.clear();
      AppWindow.getInstance().getTreePanel().getConnections().stream().map(ProjectNode::new).filter(previousRoots::contains).forEach(rootNodes::add);
    }
    treeViewer.refresh();
    treeViewer.getTree().setFocus();

    // The root whose connection equals the captured one is selected again. If none matches, no
    // selection is set here; tool items are then updated either way.
    if (rootNodes != null && selectedConnection != null) {
      rootNodes.stream().filter(root -> root.getConnection().equals(selectedConnection)).findFirst()
          .ifPresent(node -> treeViewer.setSelection(new StructuredSelection(node)));
    }
    updateToolItems();
  }

  /**
   * Returns the data of the first selected row
   *
   * @return the selected data, or null if nothing is selected
   */
  private Object getSelectedData() {
    final Object[] data = getSelectedDataArray();
    return data != null && data.length != 0 ? data[0] : null;
  }

  /**
   * Returns the data of all selected rows
   *
   * @return the selected data as an array, or null if the tree is disposed
   */
  private Object[] getSelectedDataArray() {
    Tree tree = treeViewer.getTree();
    if (tree.isDisposed()) {
      return null;
    }
    final TreeItem[] selection = tree.getSelection();
    if (selection == null) {
      return null;
    } else {
      return Arrays.stream(selection).map(Widget::getData).toArray();
    }
  }

  /**
   * Applies the same type rules as fillContextMenu. With no selection, each tool item is disabled
   * one by one while the toolbar's own enabled state is left as it was.
   */
  public void updateToolItems() {
    final ConnectionTab selectedNode = getSelectedNode();
    if (selectedNode != null) {
      toolBar.setEnabled(true);
      addCollectionItem.setEnabled(
          selectedNode instanceof ContainerNode
              || selectedNode instanceof DatabaseGroup
              || selectedNode instanceof CollectionTarget
      );
      addDatabaseItem.setEnabled(
          selectedNode instanceof ProjectNode
              || selectedNode instanceof ContainerNode
              || selectedNode instanceof CollectionTarget);
      final boolean isCollection = collections.contains(selectedNode);
      removeCollectionItem.setEnabled(isCollection);
      removeDatabaseItem.setEnabled(databases.contains(selectedNode));
      refreshItem.setEnabled(true);
    } else {
      final ToolItem[] items = toolBar.getItems();
      for (ToolItem item : items) {
        item.setEnabled(false);
      }
    }
  }

  /**
   * Loads the children of the given database node if they are not loaded yet.<br>
   *
   * @param treeItem - The tree node whose children are loaded
   */
  public void loadChildren(ConnectionTab treeItem) {
    // Calls the content provider's getChildren only for its loading effect; the result is
    // discarded, and other node types are ignored.
    if (treeItem instanceof ContainerNode) {
      ContainerNode root = (ContainerNode) treeItem;
      if (!root.isLoaded()) {
        ((TreeContentProvider) treeViewer.getContentProvider()).getChildren(treeItem);
      }
    }
  }

  /**
   * Returns the first selected item's data, cast to ConnectionTab. Returns null when no viewer is
   * set or nothing is selected.
   */
  public ConnectionTab getSelectedNode() {
    if (treeViewer == null) {
      return null;
    } else {
      final TreeItem[] selection = treeViewer.getTree().getSelection();
      return selection == null || selection.length == 0
          ? null : (ConnectionTab) selection[0].getData();
    }

  }

  /**
   * For each definition whose id equals collectionId, finds or creates the named database under
   * the project and loads it once per call. It then adds the collection if missing and expands the
   * collections group. For example, matching definitions "shop.orders" and "shop.users" load
   * "shop" once and add the keys "shop.orders" and "shop.users".
   */
  public void loadCollections(UUID collectionId) {
    if (!connectionDefinitions.isEmpty()) {
      // The project is found by walking up the parents from the first top-level item's data until
      // a ProjectNode appears; if none is found, nothing is added.
      ConnectionTab root = (ConnectionTab) treeViewer.getTree().getItems()[0].getData();
      ProjectNode projectNode = null;
      while (root != null) {
        if (root instanceof ProjectNode) {
          projectNode = (ProjectNode) root;
          break;
        }
        root = root.getParent();
      }
      if (projectNode != null) {
        Set<ContainerNode> namesSeen = new HashSet<>();
        for (ConnectionDefinition connectionDefinition : connectionDefinitions) {
          if (connectionDefinition.getId().equals(collectionId)) {
            final String connectionName = connectionDefinition.getDatabaseName();
            ContainerNode databaseNode = projectNode.findDatabase(connectionName);
            // here we need to create the nodes
            if (databaseNode == null) {
              databaseNode = new ContainerNode(connectionName, projectNode);
            }
            if (!namesSeen.contains(databaseNode)) {
              // The load callback refreshes the loaded node only while the tree is not disposed,
              // since the callback may run after the widget is gone.
              databaseNode.load(node -> {
                if (!SwtUtils.isDisposed(treeViewer.getTree())) {
                  treeViewer.refresh(node, true);
                }
              });
              namesSeen.add(databaseNode);
            }
            final String collectionName = connectionDefinition.getCollectionName();

            // Existing collections are left alone, so repeated calls add neither duplicate nodes
            // nor keys for them.
            if (databaseNode.findCollection(collectionName) == null) {
              pathKeys.add(databaseNode.getName() + "." + collectionName);
              new CollectionTarget(collectionName, databaseNode.getCollectionsGroup());
            }

            treeViewer.setExpandedState(databaseNode.getCollectionsGroup(), true);
          }
        }
      }
    }
    // Refreshes the whole tree even when there are no definitions or no match.
    treeViewer.refresh(true);
  }

  /**
   * Database-dot-collection keys for collections added through this composite; getPathKeys hands
   * callers the live set.
   */
  private Set<String> pathKeys = new HashSet<>();

  public Set<String> getPathKeys() {
    return pathKeys;
  }

  /**
   * The validator returns an error text, or null for a valid name, as IInputValidator expects. A
   * duplicate name under the project is reported before naming-rule errors, and only the first
   * rule error is shown.
   */
  protected IInputValidator createDatabaseNameValidator(ProjectNode parentGroup) {
    return s -> {
      final ContainerNode existing = parentGroup.findDatabase(s);
      if (existing != null) {
        return "Database name already exists";
      }
      final List<String> invalidChars = NamingRules.validateDatabaseName(s);
      if (!invalidChars.isEmpty()) {
        return invalidChars.get(0);
      }
      return null;
    };
  }

  /**
   * Checks run in order: a duplicate within the database node (skipped when the node is null),
   * then the first collection naming error, then the collection path check for the connection and
   * database name. In that last check a blank message counts as valid.
   */
  protected IInputValidator createCollectionNameValidator(ContainerNode collectionGroup) {
    return s -> {
      if (collectionGroup != null) {
        final CollectionTarget existing = collectionGroup.findCollection(s);
        if (existing != null) {
          return String.format("Collection name (%s) already exists", s);
        }
      }
      final List<String> invalidChars = NamingRules.validateCollectionName(s);
      if (!invalidChars.isEmpty()) {
        return invalidChars.get(0);
      }
      return NamingRules
          .validateCollectionPath(collectionGroup.getConnection(), collectionGroup.getName(), s)
          .filter(value -> !StringUtils.isBlank(value)).orElse(null);
    };
  }

}
