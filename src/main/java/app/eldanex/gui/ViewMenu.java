/*
 * Builds the View submenu of the main menu bar and keeps its items in step with whatever workspace
 * the supplier currently reports. createMenuItems must run first: it creates every item, stores
 * them in fields and registers a MenuStateListener on the submenu. refreshState then reads those
 * fields to set enabled and checked states from the active workspace's collection view and its
 * DocumentState. Item actions resolve the active TabWorkspace through activeSupplier at the moment
 * they run, not when the item was built, and the public setters let other code enable or disable
 * groups of items directly.
 */
package app.eldanex.gui;

import java.util.function.Supplier;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

import app.utils.AppRuntime;
import app.utils.Feature;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.swt.tabs.TabWorkspace;
import app.utils.docsview.CollectionView;
import app.utils.docsview.DocsViewType;
import app.utils.docsview.DocumentState;
import app.utils.gui.AcceleratorWidget;
import app.utils.gui.ToolbarWidget;

public class ViewMenu {
  Menu viewMenu;
  AcceleratorWidget refreshViewItem;
  AcceleratorWidget treeViewItem;
  AcceleratorWidget tableViewItem;
  AcceleratorWidget jsonViewItem;
  AcceleratorWidget nextTabItem;
  AcceleratorWidget previousTabItem;
  AcceleratorWidget closeTabItem;
  AcceleratorWidget closeTabNoPromptItem;
  private AcceleratorWidget splitHorizontalItem;
  private AcceleratorWidget splitVerticalItem;
  /**
   * Holds the step-into-column, step-into-cell and step-out items so updateStepItems can enable
   * them from the current DocumentState.
   */
  private StepMenuItems stepItems;
  private MenuItem refreshDocumentItem;
  /**
   * Null when the saved queries and history feature is unavailable; otherwise enabled only while a
   * query tab editor is active.
   */
  AcceleratorWidget historyItem;
  /**
   * Null when the license disables the global toolbar; its label is rewritten on each refresh to
   * match the toolbar's visibility.
   */
  AcceleratorWidget globalToolbarItem;
  final AppWindow appWindow;
  private final Menu menuBar;
  /**
   * Raw supplier whose result is cast to TabWorkspace wherever it is used; it is queried again on
   * every action and refresh rather than cached.
   */
  final Supplier activeSupplier;
  private final ShortcutTable shortcutTable;

  ViewMenu(
      final AppWindow appWindow,
      final Menu menuBar,
      final Supplier activeSupplier,
      final ShortcutTable shortcutTable
  ) {
    this.appWindow = appWindow;
    this.menuBar = menuBar;
    this.activeSupplier = activeSupplier;
    this.shortcutTable = shortcutTable;
  }

  /**
   * Order matters: bindViewToggles reads the three toggle fields that createViewToggles has just
   * assigned, and the menu listener is added last, after every item exists.
   */
  void createMenuItems() {
    viewMenu = MenuFactory.createSubmenu(menuBar, "&View");
    refreshViewItem = createRefreshViewItem(viewMenu);
    refreshDocumentItem = MenuFactory.createActionItem(
        viewMenu,
        "Refres&h Document",
        () -> {
          // The docs view is looked up when the item is chosen, and the action does nothing if the
          // active workspace has none.
          final var docsView = this.appWindow
              .getDocsView((TabWorkspace)this.activeSupplier.get());
          if (docsView != null) {
            docsView.refreshDocument();
          }
        },
        8
    );
    MenuUtils.addSeparator(viewMenu);
    stepItems = createStepItems(viewMenu);
    MenuUtils.addSeparator(viewMenu);
    createViewToggles(viewMenu);
    bindViewToggles(
        treeViewItem,
        tableViewItem,
        jsonViewItem
    );
    MenuUtils.addSeparator(viewMenu);
    createTabCycleItems(viewMenu);
    MenuUtils.addSeparator(viewMenu);
    // Both split items split the workspace's active editor and differ only in the value passed to
    // split: 256 here, 512 for Split Horizontally.
    splitVerticalItem = MenuFactory.createCommandItem(
        viewMenu,
        "Split Vertically",
        () -> ((TabWorkspace)this.activeSupplier.get())
            .split(
                ((TabWorkspace)activeSupplier.get()).getActiveEditor(),
                256)
    );
    splitHorizontalItem = MenuFactory.createCommandItem(
        viewMenu,
        "Split Horizontally",
        () -> ((TabWorkspace)this.activeSupplier.get())
            .split(
                ((TabWorkspace)activeSupplier.get()).getActiveEditor(),
                512)
    );
    MenuUtils.addSeparator(viewMenu);
    historyItem = createHistoryItem(viewMenu);
    MenuUtils.addSeparator(viewMenu);
    globalToolbarItem = createGlobalToolbarItem(viewMenu);
    viewMenu.addMenuListener(new MenuStateListener(this));
  }

  /**
   * Recomputes every item's state from the active workspace. With no collection view, the view
   * toggles are unchecked and disabled and the refresh-document and step items are disabled.
   */
  final void refreshState() {
    MenuFactory.updateItems(
        this.viewMenu,
        true,
        new MenuItem[] {
            this.refreshViewItem,
            this.treeViewItem,
            this.tableViewItem,
            this.jsonViewItem,
            this.nextTabItem,
            this.previousTabItem,
            this.closeTabItem,
            this.closeTabNoPromptItem,
            this.splitHorizontalItem,
            this.splitVerticalItem,
            this.historyItem,
            this.globalToolbarItem
            }
    );

    final CollectionView view = this.appWindow
        .getDocsView((TabWorkspace)this.activeSupplier.get());
    // History Manager acts on the active query tab (HistoryListener).
    setHistoryEnabled(this.activeSupplier.get() instanceof TabWorkspace workspace
        && workspace.getActiveControl() instanceof t3.eldanex.gui.bookmark.QueryTabEditor);

    final DocumentState currentDocumentState;
    final boolean hasDocumentId;
    // With a view, the toggles are enabled and each check mark copies the view's matching
    // isTreeView, isTableView or isJsonView flag.
    if (view != null) {
      currentDocumentState = view.currentSelectionState();
      hasDocumentId = view.hasDocumentId();
      setViewTogglesEnabled(true);
      this.treeViewItem.setSelection(view.isTreeView());
      this.tableViewItem.setSelection(view.isTableView());
      this.jsonViewItem.setSelection(view.isJsonView());
    } else {
      currentDocumentState = null;
      hasDocumentId = false;
      setViewTogglesEnabled(false);
      this.treeViewItem.setSelection(false);
      this.tableViewItem.setSelection(false);
      this.jsonViewItem.setSelection(false);
    }

    // Accelerators for refresh-document and the step items are applied on each refresh rather than
    // bound once when the items are created.
    ShortcutUtils.applyAccelerator(
        this.refreshDocumentItem,
        ShortcutAction.MAIN_MENU_VIEW_REFRESH_DOCUMENT
    );
    // Refresh Document needs both a refreshable selection and a document id, so canRefresh true
    // with no id still leaves it disabled.
    if (currentDocumentState != null) {
      this.refreshDocumentItem.setEnabled(
          currentDocumentState.canRefresh() && hasDocumentId
      );
    } else {
      this.refreshDocumentItem.setEnabled(false);
    }

    updateStepItems(currentDocumentState);

    // The item is absent when the license disables the global toolbar, hence the null check; the
    // label offers hiding while the toolbar is visible and showing while it is not.
    if (null != this.globalToolbarItem) {
      this.globalToolbarItem.setText(
          GlobalToolBar.isToolBarVisible()
              ? "Hide Global Toolbar"
              : "Show Global Toolbar"
      );
    }
  }

  /**
   * Each step item is enabled by its own DocumentState predicate, and all three are disabled when
   * there is no state.
   */
  private void updateStepItems(final DocumentState currentDocumentState) {
    ShortcutUtils.applyAccelerator(stepItems.getStepIntoColumnItem(), ShortcutAction.MAIN_MENU_VIEW_STEP_INTO_COLUMN);
    ShortcutUtils.applyAccelerator(stepItems.getStepIntoCellItem(), ShortcutAction.MAIN_MENU_VIEW_STEP_INTO_CELL);
    ShortcutUtils.applyAccelerator(stepItems.getStepOutItem(), ShortcutAction.MAIN_MENU_VIEW_STEP_OUT);

    if (currentDocumentState != null) {
      stepItems.getStepIntoColumnItem().setEnabled(currentDocumentState.canStepIntoColumn());
    } else {
      stepItems.getStepIntoColumnItem().setEnabled(false);
    }
    if (currentDocumentState != null) {
      stepItems.getStepIntoCellItem().setEnabled(currentDocumentState.canStepIntoCell());
    } else {
      stepItems.getStepIntoCellItem().setEnabled(false);
    }
    if (currentDocumentState != null) {
      stepItems.getStepOutItem().setEnabled(currentDocumentState.canStepOut());
    } else {
      stepItems.getStepOutItem().setEnabled(false);
    }
  }


  /**
   * Next Tab forwards key 512 and Previous Tab key 256 to forwardKey; both read the active control
   * and tab container from the workspace at the moment they run.
   */
  private void createTabCycleItems(final Menu viewMenu) {
    this.nextTabItem = createNextTabItem(
        viewMenu, () -> forwardKey(
            ((TabWorkspace)this.activeSupplier.get()).getActiveControl(),
            ((TabWorkspace)this.activeSupplier.get()).getTabContainer(),
            512
        )
    );

    this.previousTabItem = createPreviousTabItem(
        viewMenu, () -> forwardKey(
            ((TabWorkspace)this.activeSupplier.get()).getActiveControl(),
            ((TabWorkspace)this.activeSupplier.get()).getTabContainer(),
            256
        )
    );

    this.closeTabItem = createCloseTabItem(viewMenu);
    this.closeTabNoPromptItem = createCloseTabNoPromptItem(viewMenu);
  }

  // The active control gets the first chance to switch tabs; otherwise the container traverses.
  private void forwardKey(
      final Control toolbar,
      final TabContainer container,
      final int key)
  {
    // The container is traversed only when the active control is not a live ToolbarWidget or its
    // tab switch reports false. For example, Next Tab on a ToolbarWidget whose selectNextTab
    // returns false falls through to container.traverse(512), and a null or disposed container
    // ends the call.
    if (!SwtUtils.isNullOrDisposed(toolbar)
        && toolbar instanceof ToolbarWidget
        && isViewEnabled(toolbar, key)) {
      return;
    }
    if (SwtUtils.isNullOrDisposed(container)) {
      return;
    }
    container.traverse(key);
  }

  /**
   * Performs the tab switch itself and returns its result: 256 calls selectPreviousTab, 512 calls
   * selectNextTab, and any other key changes nothing and returns false. The caller has already
   * checked that the control is a ToolbarWidget before this cast.
   */
  private boolean isViewEnabled(
      final Control toolbar,
      final int key)
  {
    if (key == 256) {
      return ((ToolbarWidget) toolbar).selectPreviousTab();
    }
    if (key == 512) {
      return ((ToolbarWidget) toolbar).selectNextTab();
    }
    return false;
  }

  /**
   * Creates the three check items with their shortcuts only; their selection listeners are
   * attached afterwards in bindViewToggles.
   */
  private void createViewToggles(Menu viewMenu) {
    this.treeViewItem = MenuFactory.createCheckItem(
        viewMenu, "&Tree View",
        ShortcutAction.MAIN_MENU_VIEW_ENABLE_TREE_VIEW, this.shortcutTable
    );
    this.tableViewItem = MenuFactory.createCheckItem(
        viewMenu, "Ta&ble View",
        ShortcutAction.MAIN_MENU_VIEW_ENABLE_TABLE_VIEW, this.shortcutTable
    );
    this.jsonViewItem = MenuFactory.createCheckItem(
        viewMenu, "&JSON View",
        ShortcutAction.MAIN_MENU_VIEW_ENABLE_JSON_VIEW, this.shortcutTable
    );
  }

  @NotNull
  private StepMenuItems createStepItems(Menu viewMenu) {
    AcceleratorWidget stepIntoColumnItem = MenuFactory.createActionItem(
        viewMenu,
        "&Step Into Column",
        () -> {
          CollectionView docsView = this.appWindow
              .getDocsView((TabWorkspace)this.activeSupplier.get());
          if (docsView != null) {
            docsView.stepIntoColumn();
          }
        },
        0
    );
    AcceleratorWidget stepIntoCellItem = MenuFactory.createActionItem(
        viewMenu,
        "Step Into &Cell",
        () -> {
          CollectionView docsView = this.appWindow
              .getDocsView((TabWorkspace)this.activeSupplier.get());
          if (docsView != null) {
            docsView.stepIntoCell();
          }
        },
        0
    );
    AcceleratorWidget stepOutItem = MenuFactory.createActionItem(
        viewMenu,
        "Step &Out",
        () -> {
          CollectionView docsView = this.appWindow
              .getDocsView((TabWorkspace)this.activeSupplier.get());
          if (docsView != null) {
            docsView.stepOut();
          }
        },
        0
    );
    return new StepMenuItems(stepIntoColumnItem, stepIntoCellItem, stepOutItem);
  }

  /**
   * Starts disabled until setRefreshViewEnabled turns it on, and RefreshListener handles the
   * click.
   */
  protected AcceleratorWidget createRefreshViewItem(Menu viewMenu) {
    AcceleratorWidget item = MenuFactory.createMenuItem(viewMenu, "&Refresh View");
    ShortcutUtils.bindWidget(item, ShortcutAction.MAIN_MENU_VIEW_REFRESH_VIEW, this.shortcutTable);
    item.setEnabled(false);
    item.addSelectionListener(new RefreshListener(this));
    return item;
  }

  /**
   * Returns null, adding nothing to the menu, when the license disables the global toolbar, so
   * code reading the field must allow for null.
   */
  protected AcceleratorWidget createGlobalToolbarItem(Menu viewMenu) {
    if (AppRuntime.getLicenseInfo().isGlobalToolbarDisabled()) {
      return null;
    }
    AcceleratorWidget item = MenuFactory.createMenuItem(viewMenu, "Show Global Toolbar");
    ShortcutUtils.bindWidget(item, ShortcutAction.MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR, this.shortcutTable);
    item.addSelectionListener(new GlobalToolbarListener(this));
    return item;
  }

  /**
   * Returns null without creating an item when the saved queries and history feature is
   * unavailable; otherwise the item starts disabled until refreshState sees an active query tab
   * editor.
   */
  protected AcceleratorWidget createHistoryItem(Menu viewMenu) {
    if (!AppRuntime.canUseFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
      return null;
    }
    AcceleratorWidget item = MenuFactory.createMenuItem(viewMenu, "History Manager...");
    item.setEnabled(false);
    item.addSelectionListener(new HistoryListener(this));
    return item;
  }

  /**
   * Both close items start disabled and are enabled through setTabEnabled or
   * setTabAndSplitEnabled.
   */
  protected AcceleratorWidget createCloseTabItem(Menu viewMenu) {
    AcceleratorWidget item = MenuFactory.createMenuItem(viewMenu, "C&lose Tab");
    ShortcutUtils.bindWidget(item, ShortcutAction.MAIN_MENU_VIEW_CLOSE_TAB, this.shortcutTable);
    item.setEnabled(false);
    item.addSelectionListener(new CloseTabListener(this));
    return item;
  }

  protected AcceleratorWidget createCloseTabNoPromptItem(Menu viewMenu) {
    AcceleratorWidget item = MenuFactory.createMenuItem(viewMenu, "C&lose Tab (No Pro&mpt)");
    ShortcutUtils.bindWidget(item, ShortcutAction.MAIN_MENU_VIEW_CLOSE_TAB_NO_PROMPT, this.shortcutTable);
    item.setEnabled(false);
    item.addSelectionListener(new CloseTabNoPromptListener(this));
    return item;
  }

  /**
   * The runnable passed in becomes the item's action, and the item starts disabled until one of
   * the tab setters enables it.
   */
  protected AcceleratorWidget createNextTabItem(Menu viewMenu, Runnable function) {
    AcceleratorWidget nextTabItem = MenuFactory.createActionItem(viewMenu, "Ne&xt Tab", function, 8);
    nextTabItem.setEnabled(false);
    ShortcutUtils.bindWidget(nextTabItem, ShortcutAction.MAIN_MENU_VIEW_NEXT_TAB, this.shortcutTable);
    return nextTabItem;
  }

  protected AcceleratorWidget createPreviousTabItem(Menu viewMenu, Runnable function) {
    AcceleratorWidget previousTabItem = MenuFactory.createActionItem(viewMenu, "&Previous Tab", function, 8);
    previousTabItem.setEnabled(false);
    ShortcutUtils.bindWidget(previousTabItem, ShortcutAction.MAIN_MENU_VIEW_PREVIOUS_TAB, this.shortcutTable);
    return previousTabItem;
  }

  /**
   * Each toggle asks switchView for its own view type with only its own check flag true, so
   * choosing one clears the other two once the view confirms the switch.
   */
  protected void bindViewToggles(
      final AcceleratorWidget treeViewItem,
      final AcceleratorWidget tableViewItem,
      final AcceleratorWidget jsonViewItem)
  {
    treeViewItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(
            e -> switchView(true, false, false, DocsViewType.TREE)));
    tableViewItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(
            e -> switchView(false, true, false, DocsViewType.TABLE)));
    jsonViewItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(
            e -> switchView(false, false, true, DocsViewType.JSON)));
  }

  /**
   * Notifies the view of the new type before activating it, then updates check marks only if the
   * view confirms the type is active; otherwise the marks stay as they were. Choosing Table View,
   * for example, calls activateTableView and, if isTableViewActive is true, leaves only the table
   * item checked. With no collection view nothing happens.
   */
  private void switchView(
      final boolean treeViewSelection,
      final boolean tableViewSelection,
      final boolean jsonViewSelection,
      final DocsViewType docsViewType
  ) {
    final CollectionView collectionView = this.appWindow
        .getDocsView((TabWorkspace)this.activeSupplier.get());
    if (collectionView != null) {
      collectionView.onViewTypeChanged(docsViewType);
      switch (docsViewType) {
        case TABLE -> collectionView.activateTableView();
        case JSON -> collectionView.activateJsonView();
        // TREE and any other type fall to this default branch.
        default -> collectionView.activateTreeView();
      }
      if (isViewActive(collectionView, docsViewType)) {
        this.treeViewItem.setSelection(treeViewSelection);
        this.tableViewItem.setSelection(tableViewSelection);
        this.jsonViewItem.setSelection(jsonViewSelection);
      }
    }
  }

  /**
   * Asks the view whether the requested type is active; a type other than JSON, TABLE or TREE
   * yields false, so no check mark changes.
   */
  private boolean isViewActive(
      final CollectionView collectionView,
      final DocsViewType docsViewType)
  {
    if (docsViewType.equals(DocsViewType.JSON)) {
      return collectionView.isJsonViewActive();
    } else if (docsViewType.equals(DocsViewType.TABLE)) {
      return collectionView.isTableViewActive();
    } else if (docsViewType.equals(DocsViewType.TREE)) {
      return collectionView.isTreeViewActive();
    }
    return false;
  }

  public void setViewTogglesEnabled(final boolean enabled) {
    SwtUtils.setEnabled(this.treeViewItem, enabled);
    SwtUtils.setEnabled(this.tableViewItem, enabled);
    SwtUtils.setEnabled(this.jsonViewItem, enabled);
  }

  public void setRefreshViewEnabled(final boolean enabled) {
    SwtUtils.setEnabled(this.refreshViewItem, enabled);
  }

  /**
   * Tab items and split items are enabled independently here, whereas setTabEnabled always
   * disables both split items.
   */
  public void setTabAndSplitEnabled(final boolean tabEnabled, final boolean splitEnabled) {
    SwtUtils.setEnabled(this.closeTabItem, tabEnabled);
    SwtUtils.setEnabled(this.closeTabNoPromptItem, tabEnabled);
    SwtUtils.setEnabled(this.previousTabItem, tabEnabled);
    SwtUtils.setEnabled(this.nextTabItem, tabEnabled);

    SwtUtils.setEnabled(this.splitHorizontalItem, splitEnabled);
    SwtUtils.setEnabled(this.splitVerticalItem, splitEnabled);
  }

  public void setTabEnabled(final boolean enabled) {
    SwtUtils.setEnabled(this.closeTabItem, enabled);
    SwtUtils.setEnabled(this.closeTabNoPromptItem, enabled);
    SwtUtils.setEnabled(this.previousTabItem, enabled);
    SwtUtils.setEnabled(this.nextTabItem, enabled);

    SwtUtils.setEnabled(this.splitHorizontalItem, false);
    SwtUtils.setEnabled(this.splitVerticalItem, false);
  }

  public void setHistoryEnabled(final boolean enabled) {
    SwtUtils.setEnabled(this.historyItem, enabled);
  }
}
