/*
 * Shows saved connections and folders in a tree inside an abstract SWT dialog, with a toolbar, a
 * context menu and keyboard shortcuts for connecting, editing, duplicating, deleting, importing
 * and exporting. Subclasses supply the tree panel (createPanel), the backing store (getManager),
 * the settings key for remembered tree ids, and how column widths are stored. Each selection
 * change goes through updateToolItems, which takes an ActionState snapshot of the selection and
 * enables or disables every action from it. Connecting runs through connect: a provider entry, the
 * connection opener function or the store with a progress dialog yields a Future, which
 * awaitConnection waits on off the UI thread before closing the dialog with return code 0.
 * createDialogArea must run before onOpen, because onOpen uses treeView and treeExpander; close
 * saves the column widths that onOpen restored.
 */
package app.utils.connman;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.ConcurrentUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.jetbrains.annotations.NotNull;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.GlobalToolBar;
import app.eldanex.gui.MenuUtils;
import app.eldanex.gui.ToolBarConfig;
import t3.explorer.ItemIds;
import sharing.QueryResource;
import t3.explorer.tree.nodes.ColorItem;
import t3.explorer.tree.nodes.FolderItem;
import app.explorer.tree.ResourceItem;
import app.explorer.tree.TreeRoot;
import t3.explorer.tree.sharing.AccessDialog;
import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.NamedThread;
import app.utils.Platform;
import t3.utils.ai.AiHelperSupport;
import t3.utils.connman.ids.IdGenerator;
import app.utils.gui.AcceleratorWidget;
import t3.utils.gui.dialogs.AbstractDialog;
import t3.utils.gui.dialogs.DialogUtils;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsStore;
import t3.utils.keybinding.KeyListeners;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.MenuItemFactory;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFactory;
import t3.utils.telemetry.Telemetry;
import t3.utils.text.EscapeUtil;

public abstract class ConnectionManagerWindow extends AbstractDialog {

  boolean initialized = true;
  /**
   * Written by the background thread in awaitConnection and read through getConnection; stays null
   * until a connect completes with a non-null result.
   */
  protected Connection connectResult = null;
  /**
   * Created in createDialogArea, so methods that can be called earlier check it for null first.
   */
  protected SettingsPanelBase treeView;
  /**
   * Set from the panel's tree root in createDialogArea; onOpen resets it when no remembered ids
   * exist, and installActions binds expand and collapse shortcuts to it.
   */
  protected TreeExpander treeExpander;
  private Composite panel;
  private Composite toolBarHolder;
  private ToolBar toolBar;
  private ToolItem connectItem;
  private ToolItem newFolderItem;
  private ToolItem newSharedFolderItem;
  private ToolItem editItem;
  private ToolItem deleteItem;
  private ToolItem duplicateItem;
  private ToolItem toUriItem;
  private ToolItem importItem;
  private ToolItem exportItem;
  /**
   * Expected to hold ProviderEntry elements; the color and image providers and tryHandleProvided
   * each use the first entry whose supports check matches a resource.
   */
  private List iconProviders = new ArrayList<>();
  /**
   * Applied to an item's UUID by openWithFactory; a non-null result is used as the connection
   * without showing a progress dialog.
   */
  private Function connectionOpener;
  static String defaultTitle;
  /**
   * Item selected once the tree is ready; getSelectedItem also returns it while treeView does not
   * exist yet.
   */
  private SettingsItem preselected;
  /**
   * Controls whether the OK button is shown and enabled, and whether connect does anything at all.
   */
  private boolean managerEnabled;
  /**
   * Map from column header text to width, filled by restoreColumnWidths and used as the base in
   * saveColumnWidths.
   */
  protected Map columnWidths;
  /**
   * Exists only when the ROBO flag is on; otherwise it is never created.
   */
  private Label countLabel;

  /**
   * The manager starts enabled; setManagerEnabled can turn connecting and the OK button off.
   */
  public ConnectionManagerWindow(Shell shell) {
    super(shell);
    this.managerEnabled = true;
  }

  /**
   * Rebuilds the enabled state of every tool item and the OK button from one ActionState snapshot,
   * so all actions see the same selection. Returns at once when the shell is disposed, because
   * asynchronous callbacks such as those in awaitConnection and the progress exec listener can
   * call this after the dialog has closed. The modal flag is passed straight into ActionState.
   */
  void updateToolItems(boolean modal) {
    if (SwtUtils.isDisposed(getShell())) {
      return;
    }
    final ActionState state = new ActionState(this, modal);
    SwtUtils.setItemEnabled(connectItem, canConnect(state));
    SwtUtils.setItemEnabled(newFolderItem, canCreateFolder(state));
    SwtUtils.setItemEnabled(newSharedFolderItem, !state.isShared);
    SwtUtils.setItemEnabled(editItem, canEdit(state));
    // Same condition as the Delete entry in fillContextMenu; the two must change together so
    // toolbar and menu agree.
    SwtUtils.setItemEnabled(deleteItem, state.hasItem && !state.isReadOnly
        && state.isFolder);
    SwtUtils.setItemEnabled(duplicateItem, canDuplicate(state));
    SwtUtils.setItemEnabled(importItem, canImport(state));
    SwtUtils.setItemEnabled(exportItem, canExport(state));
    SwtUtils.setItemEnabled(toUriItem, canExportUri(state));
    // ConnectionEditorHost subclasses require a current item for OK, the others only a selection;
    // both also require the selection to be unlocked. For example, a selected but locked
    // connection leaves OK visible yet disabled.
    getButton(IDialogConstants.OK_ID).setVisible(isManagerEnabled());
    if (this instanceof ConnectionEditorHost) {
      getButton(IDialogConstants.OK_ID).setEnabled(state.hasItem && !state
          .isLocked && isManagerEnabled());
    }
    else {
      getButton(IDialogConstants.OK_ID).setEnabled(state.hasSelection && !state
          .isLocked && isManagerEnabled());
    }
  }

  /**
   * Shared items are editable only when selected, writable and unlocked; other items when
   * selected, writable and either not mutable or a folder. For example, a shared, writable but
   * locked item gives false.
   */
  private boolean canEdit(ActionState state) {
    if (state.isShared) {
      return state.hasSelection && !state.isReadOnly && !state.isLocked;
    }
    return state.hasSelection && !state.isReadOnly
        && (!state.isMutable || state.isFolder);
  }

  /**
   * Uses the same test as canConnect, so the Import and New connection items are enabled together.
   */
  private boolean canImport(ActionState state) {
    return state.isFolder && state.isExportable;
  }

  /**
   * Duplication needs an unlocked, writable, non-shared, exportable selection.
   */
  private boolean canDuplicate(ActionState state) {
    return state.hasSelection && !state.isLocked
        && !state.isReadOnly && !state.isShared
        && state.isExportable;
  }

  /**
   * Checks hasItem rather than hasSelection, unlike the URI export.
   */
  private boolean canExport(ActionState state) {
    return state.hasItem &&
        !state.isReadOnly && !state.isShared;
  }

  private boolean canExportUri(ActionState state) {
    return state.hasSelection && !state.isLocked
        && !state.isReadOnly && !state.isShared;
  }

  private boolean canCreateFolder(ActionState state) {
    return state.hasSelection && !state.isShared;
  }

  /**
   * Enables the New connection tool item, which runs resolveConnectTarget rather than connect.
   */
  private boolean canConnect(final ActionState state) {
    return state.isFolder && state.isExportable;
  }

  /**
   * Reads the set of ids remembered under getSettingsKey. With no set, the expander is reset;
   * otherwise the ids, plus the preselected folder's id, are highlighted after the tree finishes
   * loading asynchronously, and the stored key is removed right away so a later open starts
   * without it. Then tool items, the Close label and column widths are applied.
   */
  @Override
  protected void onOpen() {
    SettingsStore store = AppSettings.instance().getStore();
    final Set set = store.get(getSettingsKey());
    if (set == null) {
      treeExpander.reset();
    }
    else {
      // Copies the ids so the async callback keeps them after the key is removed from the store
      // below.
      Set idSet = set == null ? new HashSet() : new HashSet(set);
      if (preselected != null && preselected.isFolder()) {
        idSet.add(preselected.getId().toString());
      }
      // Highlighting must wait for loadAsync and run on the UI thread, since the tree has no items
      // to match before loading ends.
      treeView.loadAsync().thenRun(() -> SwtUtils.runInUi(treeView, (Runnable) () -> {
        treeView.highlightIds(idSet);
        treeView.refreshFilter();
        treeView.refreshView();
      }));
      store.remove(getSettingsKey());
    }
    updateToolItems(true);
    getButton(IDialogConstants.CANCEL_ID).setText("Close");
    // Needs treeView, which createDialogArea has already created.
    restoreColumnWidths();
  }

  /**
   * Builds the area in a fixed order: the toolbar holder must exist before createToolBar, the
   * toolbar before populateToolBar, and treeExpander must be set before installActions, which
   * binds method references on it at once.
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    installShellListener();
    panel = (Composite) super.createDialogArea(parent);
    // Width hint is 750 on Linux and 700 elsewhere, height 300.
    panel.setLayoutData(GridDataBuilder.create().fill(true, true).hint(Platform
        .isLinux() ? 750 : 700, 300).build());
    panel.setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 0).build());

    createToolBarHolder();
    createToolBar();
    populateToolBar(toolBar);

    this.treeView = createPanel(panel);
    this.treeView.setLayoutData(GridDataBuilder.create().span(1, 1).fill(true, true).build());
    final Color systemColor = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
    // Resources handled by a registered provider are drawn in a distinct color
    this.treeView.setColorProvider((resource, defaultColor) ->
    {
      // Falls back to the default color when no provider matches; the list is checked for null
      // because setIconProviders can replace it.
      Color color = defaultColor;
      if (this.iconProviders != null
          && ((List<ProviderEntry>) this.iconProviders).stream().anyMatch(provider -> provider.supports(resource))) {
        color = systemColor;
      }
      return color;
    });
    // The first matching provider supplies the image; null is returned when none match.
    this.treeView.setImageProvider(resource ->
    {
      if (this.iconProviders != null) {
        for (final ProviderEntry provider : (List<ProviderEntry>) this.iconProviders) {
          if (provider.supports(resource)) {
            return provider.getImage(resource);
          }
        }
      }
      return null;
    });
    // The Boolean from the panel becomes the modal flag of updateToolItems.
    this.treeView.setOnSelectionChanged((Consumer<Boolean>) this::updateToolItems);
    this.treeView.setOnOpen(this::connectSelected);
    this.treeView.setOnDelete(this::deleteSelected);
    this.treeView.setContextMenuBuilder((Consumer<Menu>) this::fillContextMenu);
    treeExpander = treeView.getTreeRoot();
    // Preselection is deferred until SwtUtils reports the parent ready.
    SwtUtils.runWhenReady(parent, (Runnable) () ->
    {
      if (preselected != null) {
        selectConnections(Collections.singletonList(preselected));
      }
    });
    createCountLabel();
    installActions();
    treeView.getTree().forceFocus();
    return panel;
  }

  private void createToolBarHolder() {
    toolBarHolder = new Composite(panel, SWT.NONE);
    // Only horizontal fill, so the toolbar row keeps its natural height while the tree takes the
    // rest.
    toolBarHolder.setLayout(GridLayoutBuilder.create().margins(0, 0).insets(10, 1, 8, 0).columns(1).build());
    toolBarHolder.setLayoutData(GridDataBuilder.create().fill(true, false).build());
  }

  /**
   * Adds the connection count row only under the ROBO flag, so countLabel stays unset otherwise.
   */
  private void createCountLabel() {
    if (FeatureFlag.ROBO.isEnabled()) {
      Composite composite = SwtUtils.createGroup(panel, 1, false, false, false, false);
      composite.setLayout(GridLayoutBuilder.create().margins(10, 5).spacing(0, 0).build());
      countLabel = new Label(composite, SWT.NONE);
      countLabel.setText(buildCountText());
    }
  }

  /**
   * The disposed check keeps the label from being written after the dialog has gone.
   */
  private void updateCountLabel() {
    if (!SwtUtils.isDisposed(countLabel)) {
      countLabel.setText(buildCountText());
    }
  }

  /**
   * Counts the ConnectionManager singleton's connections, not getManager()'s, keeping those with a
   * non-null parent id; for example two such connections give "2 of 3 connections added".
   */
  private String buildCountText() {
    return ConnectionManager
        .getInstance().getConnections().stream().filter((item) -> item.getParentId() != null)
        .count() + " of 3 connections added";
  }

  /**
   * Attaches one shortcut table to both the tree and the toolbar, so the keys work wherever focus
   * sits. The plain-key binding connects the selection, and the remove binding is enabled only
   * while the Delete tool item exists and is enabled, so the key follows toolbar state.
   */
  private void installActions() {
    ShortcutTable shortcuts = new ShortcutTable();
    Tree tree = treeView.getTree();
    shortcuts.bindAction(ShortcutAction.GENERAL_SELECT_ALL).setAction(this::selectAllItems);
    shortcuts.newBinding(ShortcutUtils.plainKeyMatcher())
        .setAction(this::connectSelected);
    shortcuts.bindAction(ShortcutAction.GENERAL_REMOVE_ITEM)
        .enabledIf(() -> SwtUtils.isPresent(deleteItem) && deleteItem.getEnabled())
        .setAction(this::deleteSelected);
    shortcuts.bindAction(ShortcutAction.GENERAL_EXPAND_ALL).setAction(this.treeExpander::expandAll);
    shortcuts.bindAction(ShortcutAction.GENERAL_COLLAPSE_ALL).setAction(this.treeExpander::collapseAll);
    KeyListeners.attachTo(tree, shortcuts);
    KeyListeners.attachTo(this.toolBar, shortcuts);
  }

  private void createToolBar() {
    // The flag chosen here must match the one populateToolBar checks first, so the filled items
    // suit the factory.
    if (FeatureFlag.ENTERPRISE_GLOBAL_TOOLBAR.isEnabled()) {
      toolBar = (ToolBar) ToolBarFactory.ENTERPRISE_TOOLBAR.create(toolBarHolder);
    }
    else {
      toolBar = (ToolBar) ToolBarFactory.DEFAULT_TOOLBAR.create(toolBarHolder);
    }
    toolBar.setLayoutData(GridDataBuilder.createDefault().span(4, 4)
        .span(1, 1).fill(true, false).build());
  }

  /**
   * The enterprise flag wins over ROBO; with neither, the default layout is used.
   */
  private void populateToolBar(ToolBar toolBar) {
    if (FeatureFlag.ENTERPRISE_GLOBAL_TOOLBAR.isEnabled()) {
      fillEnterpriseToolBar(toolBar);
    }
    else if (FeatureFlag.ROBO.isEnabled()) {
      fillRoboToolBar(toolBar);
    }
    else {
      fillDefaultToolBar(toolBar);
    }
  }

  /**
   * Groups are connect, folders, edit/duplicate/delete, then import/export/URI, split by wider
   * platform-sized spacers of 25 px on Mac and 30 px elsewhere.
   */
  private void fillDefaultToolBar(ToolBar toolBar) {
    addConnectItem(toolBar, "&New connection",
        GlobalToolBar.loadIcon(IconKey.ConnectionManagerNewConnection));
    addToolBarSpacer(toolBar);
    addSharedFolderItem(toolBar);
    addNewFolderItem(toolBar);
    addSeparator(
        SwtUtils.createSpacer(toolBar, Platform.isMac() ? 25 : 30, false).getControl());
    addEditItem(toolBar, GlobalToolBar.loadIcon(IconKey.ConnectionManagerEdit));
    addToolBarSpacer(toolBar);
    addDuplicateItem(toolBar, GlobalToolBar.loadIcon(IconKey.ConnectionManagerClone));
    addDeleteItem(toolBar, GlobalToolBar.loadIcon(IconKey.ConnectionManagerDelete));
    addToolBarSpacer(toolBar);
    addSeparator(
        SwtUtils.createSpacer(toolBar, Platform.isMac() ? 25 : 30, false).getControl());
    addImportItem(toolBar, GlobalToolBar.loadIcon(IconKey.ConnectionManagerImportConnection));
    addToolBarSpacer(toolBar);
    addExportItem(toolBar, GlobalToolBar.loadIcon(IconKey.ConnectionManagerExportConnection));
    addToolBarSpacer(toolBar);
    addToUriItem(toolBar, GlobalToolBar.loadIcon(IconKey.ConnectionManagerExportToUri));
  }

  /**
   * Same layout as the default one but without folder items and with the ROBO icon set.
   */
  private void fillRoboToolBar(ToolBar toolBar) {
    addConnectItem(toolBar, "&New connection",
        GlobalToolBar.loadIcon(IconKey.CreateNewConnection));
    addToolBarSpacer(toolBar);
    addSeparator(
        SwtUtils.createSpacer(toolBar, Platform.isMac() ? 25 : 30, false).getControl());
    addEditItem(toolBar, GlobalToolBar.loadIcon(IconKey.RoboConnectionManagerEdit));
    addToolBarSpacer(toolBar);
    addDuplicateItem(toolBar, GlobalToolBar.loadIcon(IconKey.Duplicate));
    addDeleteItem(toolBar, GlobalToolBar.loadIcon(IconKey.Delete));
    addToolBarSpacer(toolBar);
    addSeparator(
        SwtUtils.createSpacer(toolBar, Platform.isMac() ? 25 : 30, false).getControl());
    addImportItem(toolBar, GlobalToolBar.loadIcon(IconKey.RoboConnectionManagerImportConnection));
    addToolBarSpacer(toolBar);
    addExportItem(toolBar, GlobalToolBar.loadIcon(IconKey.RoboConnectionManagerExportConnection));
    addToolBarSpacer(toolBar);
    addToUriItem(toolBar, GlobalToolBar.loadIcon(IconKey.RoboConnectionManagerExportToUri));
  }

  /**
   * Right-clicking the spacer opens the icon menu; a choice there rebuilds the whole toolbar
   * through rebuildToolBar.
   */
  private void addSeparator(Control control) {
    GlobalToolBar.attachIconMenu(control, false,
        this::rebuildToolBar);
  }

  /**
   * Uses no spacers and so attaches no icon menu, and adds no To URI item.
   */
  private void fillEnterpriseToolBar(ToolBar toolBar) {
    addConnectItem(toolBar, "&New local connection",
        GlobalToolBar.loadIcon(IconKey.CreateNewConnection));
    addNewFolderItem(toolBar);
    addSharedFolderItem(toolBar);
    addEditItem(toolBar, GlobalToolBar.loadIcon(IconKey.RoboConnectionManagerEdit));
    addDuplicateItem(toolBar, GlobalToolBar.loadIcon(IconKey.Duplicate));
    addDeleteItem(toolBar, GlobalToolBar.loadIcon(IconKey.Delete));
    addImportItem(toolBar, GlobalToolBar.loadIcon(IconKey.RoboConnectionManagerImportConnection));
    addExportItem(toolBar, GlobalToolBar.loadIcon(IconKey.RoboConnectionManagerExportConnection));
  }

  /**
   * Delete, Duplicate and Edit start disabled and only updateToolItems turns them on once there is
   * a selection.
   */
  private void addDeleteItem(ToolBar toolBar, Image image) {
    deleteItem = addItem(toolBar, "&Delete", image, this::deleteSelected);
    SwtUtils.setItemEnabled(deleteItem, false);
  }

  private void addDuplicateItem(ToolBar toolBar, Image image) {
    duplicateItem = addItem(toolBar, "&Duplicate", image, this::duplicateSelected);
    SwtUtils.setItemEnabled(duplicateItem, false);
  }

  private void addEditItem(ToolBar toolBar, Image image) {
    editItem = addItem(toolBar, "&Edit", image,
        this::editSelected);
    SwtUtils.setItemEnabled(editItem, false);
  }

  private void addNewFolderItem(ToolBar toolBar) {
    newFolderItem = addItem(toolBar, "New folder",
        GlobalToolBar.loadIcon(IconKey.ConnectionManagerNewGroup), this::createFolder);
  }

  /**
   * Created only when team sharing is enabled; the button opens an AccessDialog for the Connection
   * Manager.
   */
  private void addSharedFolderItem(ToolBar toolBar) {
    if (FeatureFlag.TEAM_SHARING.isEnabled()) {
      newSharedFolderItem = addItem(toolBar, "New shared folder",
          GlobalToolBar.loadIcon(IconKey.EldeRexFolderBig), () -> new AccessDialog()
              .showFor("Connection Manager"));
    }
  }

  /**
   * The Runnable adapter discards the item that resolveConnectTarget returns.
   */
  private void addConnectItem(ToolBar toolBar, String string, Image image) {
    connectItem = addItem(toolBar, string, image, this::resolveConnectTarget);
  }

  /**
   * Text appears only when ToolBarConfig shows labels; the image is always set and the click goes
   * through a TooltipOwner wrapping the action.
   */
  private ToolItem addItem(ToolBar bar, String text, Image image,
      Runnable runnable) {
    final ToolItem item = new ToolItem(bar, SWT.PUSH);
    if (ToolBarConfig.isLabelShown()) {
      item.setText(text);
    }
    item.setImage(image);
    item.addSelectionListener(new TooltipOwner(this, runnable));
    return item;
  }

  private void addToUriItem(ToolBar toolBar, Image image) {
    toUriItem = addItem(toolBar, "To &URI", image, this::exportUriSelected);
  }

  private void addExportItem(ToolBar toolBar, Image image) {
    exportItem = addItem(toolBar, "E&xport", image, this::exportSelected);
    SwtUtils.setItemEnabled(exportItem, true);
  }

  private void addImportItem(ToolBar toolBar, Image image) {
    // Reads the selection when clicked, not when the item is built.
    importItem = addItem(toolBar, "&Import", image, (Runnable) () -> importConnections(this.getSelectedItem()));
    SwtUtils.setItemEnabled(importItem, true);
  }

  /**
   * Asks for a folder name, places the folder beside or inside the selection, rejects a name
   * already present at that level, then creates it in the store and shows it in the tree.
   */
  protected void createFolder() {
    final InputDialog dialog = new InputDialog(this.getShell(), "Add Connection Folder",
        "Please enter your connection folder name", "",
        s1 -> s1.trim().isEmpty() ? "" : null);
    final int open = dialog.open();
    // Any result other than 0 (OK) is treated as cancel.
    if (open != 0) {
      return;
    }
    final String value = dialog.getValue();
    if (StringUtils.isBlank(value)) {
      return;
    }
    final String s = EscapeUtil.DEFAULT.escape(value.trim());
    UUID uuid = null;
    final SettingsItem selected = this.getSelectedItem();
    // A selected folder becomes the parent, a selected connection lends its parent id; with no
    // selection a fresh UUID is generated.
    if (selected != null) {
      if (selected.isFolder()) {
        uuid = selected.getId();
      }
      else {
        uuid = selected.getParentId();
      }
    }
    if (uuid == null) {
      uuid = IdGenerator.newUuid();
    }
    // The duplicate check uses the escaped name, so the stored and compared names match.
    if (this.getManager().exists(uuid, s, this.getManager().getRootItem())) {
      MessageDialog.openInformation(this.getShell(), "Add Connection Folder",
          "A folder by the name of '" + s + "' already exists at this level.");
      return;
    }
    final SettingsItem folder = this.getManager().createFolder(s, uuid);
    if (AiHelperSupport.isAvailable()) {
      UsageLogger.log(ZonedDateTime.now(), "Connection Manager", s,
          "New Folder", open == 0);
    }
    this.treeView.updateItem(folder);
  }

  /**
   * Turns redraw off while items are replaced to avoid flicker. On Linux the toolbar widget itself
   * is disposed, recreated and its height hint reset; elsewhere only its items are disposed and
   * refilled. Both parents are laid out again so the new item sizes take effect.
   */
  private void rebuildToolBar() {
    toolBar.getParent().setRedraw(false);
    GlobalToolBar.disposeItems(toolBar);
    if (Platform.isLinux()) {
      this.toolBar.dispose();
      createToolBar();
      GlobalToolBar.resetHeightHint(this.toolBar);
    }
    populateToolBar(toolBar);
    toolBar.getParent().setRedraw(true);
    toolBar.getParent().layout(true, true);
    toolBar.getParent().redraw();
    this.panel.layout(true, true);
    this.panel.redraw();
  }

  protected abstract SettingsPanelBase createPanel(Composite parent);

  // Spacer width between tool items depends on the platform
  private void addToolBarSpacer(ToolBar toolBar) {
    // Windows always gets an 8 px spacer, Linux only in compact mode, Mac 6 px; for example Linux
    // outside compact mode gets no spacer at all.
    if (Platform.isWindows() || Platform.isLinux() && ToolBarConfig
        .isCompact()) {
      addSeparator(
          SwtUtils.createSpacer(toolBar, 8, false).getControl());
    }
    else if (Platform.isMac()) {
      addSeparator(SwtUtils.createSpacer(toolBar, 6, false).getControl());
    }
  }

  /**
   * Called from createDialogArea; with no shell yet, no clipboard listener is added.
   */
  private void installShellListener() {
    final Shell shell = getShell();
    if (shell == null) {
      return;
    }
    shell.addShellListener(new ClipboardShellListener(this, shell));
  }

  /**
   * Shows a rememberable prompt stored under the given key and returns true only when the first
   * button, OK, is chosen.
   */
  static boolean showClipboardPrompt(Shell shell) {
    return DialogUtils.showRememberableFunctionDialog(shell,
        "New connection was detected",
        clipboardPromptContent(), 5,
        "create_new_connection_from_clipboard",
        new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL},
        0, 1) == 0;
  }

  /**
   * Builds the prompt body lazily from the parent the dialog passes in, naming the running
   * application.
   */
  private static Function<Composite, Composite> clipboardPromptContent() {
    return parent -> {
      final Composite panel = new Composite(parent, SWT.NONE);
      panel.setLayout(GridLayoutBuilder.create().build());
      final Label label = new Label(panel, 64);
      label
          .setText(AppRuntime.getDisplayName() + " detected a connection string on the clipboard."
              + "\nWould you like to import it?" + "\n");
      label.setLayoutData(GridDataBuilder.create().span(4, 1).fill(true, false).build());
      return panel;
    };
  }

  /**
   * A null or temporary config is allowed without consulting the policy; any other config is
   * allowed only when ConnectionPolicy allows it.
   */
  static boolean isAllowed(final ConnectionConfig config) {
    final ConnectionPolicy policy = new ConnectionPolicy();
    return config == null || config.isTemporary() || policy.allows(config);
  }

  /**
   * Uses the same subclass test that updateToolItems uses to choose the OK button rule.
   */
  final boolean isRoboManager() {
    return this instanceof ConnectionEditorHost;
  }

  /**
   * The menu is rebuilt on each request, so the old items are disposed first from a snapshot array
   * before new ones are added. Enablement follows the toolbar rules from one ActionState taken
   * with modal true; Connect additionally requires an unlocked selection and an enabled manager.
   */
  protected void fillContextMenu(Menu menu) {
    final MenuItem[] items;
    final int count = (items = menu.getItems()).length;
    int index = 0;
    while (index < count) {
      final MenuItem menuItem = items[index];
      menuItem.dispose();
      ++index;
    }
    final ActionState state = new ActionState(this, true);
    final MenuItem connectEntry = this.addMenuItem(menu, "&Connect", IconKey.Connect, this::connectSelected);
    MenuUtils.appendSeparator(menu);
    final MenuItem editEntry = this.addMenuItem(menu, "&Edit...", IconKey.DocumentEdit, this::editSelected);
    final MenuItem deleteEntry = this.addMenuItem(menu, "&Delete...    ", IconKey.Delete, this::deleteSelected);
    final MenuItem duplicateEntry = this.addMenuItem(menu, "&Duplicate...", IconKey.Duplicate, this::duplicateSelected);
    menu.setDefaultItem(connectEntry);
    MenuUtils.appendSeparator(menu);
    final AcceleratorWidget uriEntry = this.addDropdownItem(menu, "&To URI...", this::exportUriSelected);
    final AcceleratorWidget exportEntry = this.addDropdownItem(menu, "&Export...", this::exportSelected);
    this.addColorMenu(menu, state);
    SwtUtils.setWidgetEnabled(uriEntry, this.canExportUri(state));
    SwtUtils.setWidgetEnabled(exportEntry, this.canExport(state));
    SwtUtils.setWidgetEnabled(duplicateEntry, this.canDuplicate(state));
    SwtUtils.setWidgetEnabled(deleteEntry, state.hasItem && !state.isReadOnly && state.isFolder);
    SwtUtils.setWidgetEnabled(editEntry, this.canEdit(state));
    SwtUtils.setWidgetEnabled(connectEntry, state.hasSelection && !state.isLocked && this.isManagerEnabled());
  }

  /**
   * Adds the color entry only for ColorItem nodes and only when the connection coloring feature
   * can be used; it is enabled for a selected, non-shared item.
   */
  private void addColorMenu(Menu menu, ActionState state) {
    final ResourceItem node = this.getSelectedTreeItem();
    if (node instanceof ColorItem) {
      final ColorItem colorItem = (ColorItem) node;
      if (AppRuntime.canUseFeature(Feature.CONNECTION_COLORING)) {
        MenuUtils.appendSeparator(menu);
        SwtUtils.setWidgetEnabled(this.createColorItem(menu, colorItem), state.hasSelection && !state.isShared);
      }
    }
  }

  @NotNull
  private MenuItem createColorItem(final Menu menu, final ColorItem colorItem) {
    return MenuItemFactory.create(menu, (Consumer<Color>) (color -> {
      if (!AppRuntime.promptForFeature(menu.getShell(), Feature.CONNECTION_COLORING)) {
        return;
      }
      Telemetry.INSTANCE.logColorCodeConnection();
      this.getManager().setColor(colorItem, color);
      this.treeView.refresh();
      AppWindow.getInstance().getTreePanel().refreshTree();
      AppWindow.getInstance().closeAllTabs();
      AppWindow.getInstance().getLayout().redraw();
    }), () -> colorItem.getColor().toRgb());
  }

  /**
   * Plain push entry with an icon from IconRegistry; selection simply runs the action.
   */
  private MenuItem addMenuItem(final Menu menu, final String s, final IconKey n, final Runnable runnable) {
    final MenuItem item = new MenuItem(menu, SWT.PUSH);
    item.setText(s);
    item.setImage(IconRegistry.getImage(n));
    item.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> runnable.run()));
    return item;
  }

  /**
   * Same as addMenuItem but an AcceleratorWidget without an icon.
   */
  private AcceleratorWidget addDropdownItem(final Menu menu, final String s, final Runnable runnable) {
    final AcceleratorWidget widget = new AcceleratorWidget(menu, SWT.PUSH);
    widget.setText(s);
    widget.applyStyle();
    widget.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> runnable.run()));
    return widget;
  }

  /**
   * Adds expand and collapse entries when the selection is a root folder or expandable. With one
   * selected node, a toggle reflects its state and a recursive variant appears when any child has
   * children. Expand all appears while fewer folders are expanded than exist, collapse all while
   * any is expanded; for example 5 folders with 2 expanded show both.
   */
  protected void fillTreeContextMenu(final Menu menu) {
    final SettingsItem selected = this.getSelectedItem();
    if (selected != null && (selected.isRootFolder() || selected.isExpandable())) {
      MenuUtils.appendSeparator(menu);
      final TreeViewer viewer = this.treeView.getViewer();
      final boolean multi = this.treeView.getTree().getSelectionCount() > 1;
      final TreeRoot treeRoot = this.treeView.getTreeRoot();
      if (!multi) {
        final ResourceItem node = this.getSelectedTreeItem();
        final boolean hasChildren = Arrays.stream(treeRoot.getChildren(node)).anyMatch(treeRoot::hasChildren);
        // Captured when the menu is built, so each listener acts on the state seen at that moment.
        final boolean expanded = viewer.getExpandedState(node);
        final AcceleratorWidget toggleItem = new AcceleratorWidget(menu, SWT.NONE);
        toggleItem.setText(expanded ? "&Collapse" : "&Expand");
        toggleItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event ->
        {
          if (expanded) {
            treeRoot.collapseItem(node);
          }
          else {
            treeRoot.expandItem(node);
          }
        }));
        ShortcutUtils.applyAccelerator(toggleItem, expanded ?
            ShortcutAction.GENERAL_COLLAPSE : ShortcutAction.GENERAL_EXPAND);
        if (hasChildren) {
          final AcceleratorWidget recursiveItem = new AcceleratorWidget(menu, SWT.NONE);
          recursiveItem.setText(expanded ? "&Collapse recursively" : "&Expand recursively");
          recursiveItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event ->
          {
            if (expanded) {
              treeRoot.collapseRecursively();
            }
            else {
              treeRoot.expandRecursively();
            }
          }));
          ShortcutUtils.applyAccelerator(recursiveItem, expanded ?
              ShortcutAction.GENERAL_COLLAPSE_RECURSIVELY : ShortcutAction.GENERAL_EXPAND_RECURSIVELY);
        }
      }
      if (selected.isExpandable()) {
        final Object[] expandedElements = viewer.getExpandedElements();
        if (treeRoot.getAllFolders().size() > expandedElements.length) {
          final AcceleratorWidget expandAllItem = new AcceleratorWidget(menu, SWT.NONE);
          expandAllItem.setText("&Expand all folders");
          expandAllItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> treeRoot.expandAll()));
          ShortcutUtils.applyAccelerator(expandAllItem, ShortcutAction.GENERAL_EXPAND_ALL);
        }
        if (expandedElements.length > 0) {
          final AcceleratorWidget collapseAllItem = new AcceleratorWidget(menu, SWT.NONE);
          collapseAllItem.setText("&Collapse all folders");
          collapseAllItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> treeRoot.collapseAll()));
          ShortcutUtils.applyAccelerator(collapseAllItem, ShortcutAction.GENERAL_COLLAPSE_ALL);
        }
      }
    }
  }

  /**
   * Must be set before createDialogArea for the deferred selection there to apply.
   */
  public void setPreselected(SettingsItem preselected) {
    this.preselected = preselected;
  }

  public void setManagerEnabled(boolean enabled) {
    this.managerEnabled = enabled;
  }

  public boolean isManagerEnabled() {
    return this.managerEnabled;
  }

  /**
   * Selection is applied once the tree is ready, setting ids before selecting the items; the
   * toolbar update below runs at once and may precede it.
   */
  public void selectConnections(Collection collection) {
    if (treeView == null) {
      return;
    }
    SwtUtils.runWhenReady(this.treeView, (Runnable) () ->
    {
      this.treeView.setSelectedIds(
          (Set) collection.stream().map(ItemIds::idOf).collect(Collectors.toSet()));
      treeView.selectItems(collection);
    });
    updateToolItems(true);

  }

  /**
   * Unlike selectConnections, highlights immediately without waiting for the tree.
   */
  public void highlightConnections(Collection collection) {
    if (treeView == null) {
      return;
    }
    treeView.highlightIds((Set) collection.stream().map(ItemIds::idOf).collect(Collectors.toSet()));
  }

  protected ProgressDialog createProgress() {
    return ProgressDialog.forShell(getShell());
  }

  /**
   * A null item only refreshes the toolbar state.
   */
  public void refreshConnection(final SettingsItem item) {
    if (treeView == null) {
      return;
    }
    if (item != null) {
      treeView.updateItem(item);
    }
    updateToolItems(true);
  }

  public Connection getConnection() {
    return this.connectResult;
  }

  public void setIconProviders(final List iconProviders) {
    this.iconProviders = iconProviders;
  }

  /**
   * The function receives an item UUID and must return a Connection or null.
   */
  public void setConnectionOpener(final Function connectionOpener) {
    this.connectionOpener = connectionOpener;
  }

  /**
   * Guards against a disposed shell for the same reason as updateToolItems.
   */
  void setConnectItemEnabled(boolean enabled) {
    if (SwtUtils.isDisposed(getShell())) {
      return;
    }
    SwtUtils.setItemEnabled(connectItem, enabled);
  }

  protected SettingsItem findConnection(UUID id) {
    return this.getManager().findConnection(id);
  }

  protected List getTopLevelItems() {
    return this.getManager().getTopLevel();
  }

  protected List getHistory() {
    return this.getManager().getHistoryList();
  }

  /**
   * Picks the target id as the selected folder's id, a selected connection's parent id, or null
   * with no selection, lets the store resolve it, then shows the result and updates the count.
   */
  protected SettingsItem resolveConnectTarget() {
    UUID id = null;
    final SettingsItem selected = this.getSelectedItem();
    if (selected != null) {
      if (selected.isFolder()) {
        id = selected.getId();
      }
      else {
        id = selected.getParentId();
      }
    }
    final SettingsItem resolve = this.getManager().resolve(id);
    this.treeView.updateItem(resolve);
    updateCountLabel();
    return resolve;
  }

  /**
   * Passes a copy of the selected list to the store; the tree is refreshed afterwards rather than
   * updated item by item.
   */
  protected void deleteSelected() {
    final List list = this.treeView.getSelectedItems();
    this.getManager().deleteItems(new ArrayList(list));
    this.treeView.refresh();
    updateCountLabel();
  }

  protected void selectAllItems() {
    this.treeView.getTree().selectAll();
    this.updateToolItems(true);
  }

  /**
   * Acts only when exactly one item is selected; other counts are ignored.
   */
  protected void duplicateSelected() {
    final List list = this.treeView.getSelectedItems();
    if (list.size() != 1) {
      return;
    }
    final SettingsItem item = (SettingsItem) list.get(0);
    this.treeView.updateItem(this.getManager().duplicate(item.getId()));
    updateCountLabel();
  }

  /**
   * Folders go to editFolder; a ConnectionConfig whose tree node is a FolderItem kind opens the
   * SSL/SSH dialog and reloads on OK (0); anything else is edited by the store with the history
   * list, and success reloads the main window and closes its tabs. A null selection just resets
   * the tool items.
   */
  protected void editSelected() {
    final SettingsItem item = this.getSelectedItem();
    if (item == null) {
      this.updateToolItems(false);
      return;
    }
    if (item.isFolder()) {
      this.editFolder(item);
      return;
    }
    if (this.isSelectionEditable() && item instanceof ConnectionConfig) {
      final ConnectionConfig config = (ConnectionConfig) item;
      if (new ConnectionSslSshDialog(this.getShell(), config).open() == 0) {
        treeView.reloadAfterEdit();
        AppWindow.getInstance().getTreePanel().refreshTree();
      }
      return;
    }
    if (this.getManager().editConnection(item.getId(), this.getHistory())) {
      treeView.reloadAfterEdit();
      AppWindow.getInstance().getTreePanel().refreshTree();
      AppWindow.getInstance().reloadAll();
      AppWindow.getInstance().closeAllTabs();
      AppWindow.getInstance().getLayout().redraw();
    }
  }

  /**
   * Moves the folder under the hierarchy root via the store and refreshes only when the move
   * reports true.
   */
  private void editFolder(final SettingsItem folder) {
    if (this.getManager().moveTo(folder, this.getManager().getHierarchy().getRoot())) {
      this.treeView.refresh();
    }
  }

  /**
   * getOpenTarget yields null for no selection or a locked one, in which case nothing is logged or
   * opened.
   */
  protected void connectSelected() {
    final SettingsItem item = this.getOpenTarget();
    if (item != null) {
      Telemetry.INSTANCE.logOpenedConnectionFromConnectionManagerList();
      this.connect(item);
    }
  }

  /**
   * Disables the tool items while connecting, then tries three paths in order: a provider that
   * handles the resource, the connection opener, or the store's connect with a progress dialog.
   * Any exception is logged and leaves future null, so the items are re-enabled below.
   */
  protected void connect(final SettingsItem item) {
    if (!this.isManagerEnabled()) {
      return;
    }
    this.updateToolItems(false);
    this.setConnectItemEnabled(false);
    Future future = null;
    try {
      // A registered provider may handle the resource instead of a regular connection
      if (this.tryHandleProvided(item.getResource())) {
        this.updateToolItems(true);
        this.setConnectItemEnabled(true);
        return;
      }
      final Connection provided = this.openWithFactory(item);
      if (provided != null) {
        future = ConcurrentUtils.constantFuture(provided);
      }
      else {
        final ProgressDialog progress = this.createProgress();
        // Cancelling the progress dialog cancels the store's pending connect.
        progress.addCancelListener((CancelListener) () -> getManager().cancelConnect());
        progress.addExecListener((ExecListener) () ->
        {
          if (!SwtUtils.isDisposed(this.getShell())) {
            this.updateToolItems(true);
            this.setConnectItemEnabled(true);
            // A failed connect is shown as Test Connection shows it.
            if (progress.getError() != null) {
              MessageDialog.openError(this.getShell(), "Connection failed", progress.getError().getMessage());
            }
          }
        });
        if (item instanceof ConnectionConfig) {
          // Read-only lock options apply only when the feature exists and the config is marked
          // read-only.
          progress.setOptions(ProgressOptions.of(AppRuntime.hasFeature(Feature.READ_ONLY_LOCK) && ((ConnectionConfig) item)
              .isReadOnly()));
        }
        progress.setItem(item);
        future = this.getManager().connect(item, ConnectionOperation.CONNECT, progress);
      }
    }
    catch (Exception e) {
      Logger.error(e, "Unexpected Exception while attempting to connect.");
    }
    // With no future, from an exception or a null return, the tool items are restored here since
    // no callback will do it.
    if (future != null) {
      this.awaitConnection(future);
    }
    else {
      this.updateToolItems(true);
      this.setConnectItemEnabled(true);
    }
  }

  /**
   * Blocks on the Future in a named background thread so the UI stays responsive, then hands the
   * result to the UI thread: non-null sets return code 0 and closes, null re-enables the tool
   * items. Interruption or execution failure is only logged.
   */
  public void awaitConnection(Future future) {
    new NamedThread(() ->
    {
      try {
        connectResult = (Connection) future.get();
        Display.getDefault().asyncExec(() ->
        {
          if (connectResult != null) {
            this.setReturnCode(0);
            this.close();
          }
          else {
            updateToolItems(true);
            setConnectItemEnabled(true);
          }
        });
      } catch (InterruptedException | ExecutionException e) {
        Logger.error(e);
      }
    }, "ConnectionManagerWindow::beginConnect.getConnection")
        .start();
  }

  /**
   * Returns null when no opener is set or the opener yields nothing, which sends connect down the
   * progress path.
   */
  private Connection openWithFactory(final SettingsItem item) {
    Connection opened = null;
    if (this.connectionOpener != null) {
      opened = (Connection) this.connectionOpener.apply(item.getId());
    }
    return opened;
  }

  /**
   * OK starts a connect instead of closing; the dialog closes later from awaitConnection.
   */
  @Override
  protected void okPressed() {
    this.connectSelected();
  }

  protected abstract String getSettingsKey();

  /**
   * Saves column widths first, so every close path, including the one after a connect, persists
   * them.
   */
  @Override
  public boolean close() {
    this.saveColumnWidths();
    return super.close();
  }

  /**
   * While a connect is running, Cancel aborts it and keeps the dialog open; otherwise the dialog
   * closes normally.
   */
  @Override
  protected void cancelPressed() {
    Logger.debug("Cancel pressed. manager is connection: {0}", this.getManager().isConnecting());
    if (this.getManager().isConnecting()) {
      this.getManager().cancelConnect();
      this.updateToolItems(true);
      this.setConnectItemEnabled(true);
    }
    else {
      super.cancelPressed();
    }
  }

  /**
   * Collects items by id in a LinkedHashMap so each appears once in first-seen order; a selected
   * folder contributes all descendants except root folders. For example, folder A with c1 and c2
   * plus c1 itself selected exports c1 and c2 once.
   */
  protected void exportSelected() {
    final List list = this.treeView.getSelectedItems();
    final Map map = new LinkedHashMap();
    for (final SettingsItem item : (List<SettingsItem>) list) {
      if (item.isFolder()) {
        for (final SettingsItem child : (List<SettingsItem>) this.getManager().getHierarchy().collectChildren(item, true)) {
          if (!child.isRootFolder() && !map.containsKey(child.getId())) {
            map.put(child.getId(), child);
          }
        }
      }
      else if (!map.containsKey(item.getId())) {
        map.put(item.getId(), item);
      }
    }
    final ExportItemsDialog dialog = new ExportItemsDialog(this.getShell(), this.getManager());
    dialog.setItems(map.values());
    dialog.open();
  }

  /**
   * Imports into the selected folder, or the parent of a selected connection looked up by id,
   * falling back to the default root when nothing is selected or the parent is not found.
   */
  protected void importConnections(final SettingsItem item) {
    SettingsItem target = null;
    if (item != null) {
      if (item.isFolder()) {
        target = item;
      }
      else {
        target = this.findConnection(item.getParentId());
      }
    }
    if (target == null) {
      target = this.getManager().getHierarchy().getDefaultRoot();
    }
    new ImportDialog(this.getShell(), this.getManager(), target).open();
    // The tree and count are refreshed once open returns.
    this.treeView.refresh();
    updateCountLabel();
  }

  /**
   * Only a single selected item can be exported as a URI; other counts do nothing.
   */
  protected void exportUriSelected() {
    final List list = this.treeView.getSelectedItems();
    if (list.size() == 1) {
      final ExportUriDialog dialog = new ExportUriDialog(this.getShell(), false);
      dialog.setItem((SettingsItem) list.get(0));
      dialog.setManager(this.getManager());
      dialog.setTitle("Export URI");
      dialog.open();
    }
  }

  protected abstract ConnectionStore getManager();

  /**
   * The first provider that supports the resource handles it and stops the search.
   */
  protected boolean tryHandleProvided(final QueryResource resource) {
    for (final ProviderEntry provider : (List<ProviderEntry>) this.iconProviders) {
      if (provider.supports(resource)) {
        provider.handle(this.getShell(), resource);
        return true;
      }
    }
    return false;
  }

  /**
   * Before the tree exists, the preselected item stands in for the selection.
   */
  private SettingsItem getSelectedItem() {
    if (this.treeView == null) {
      return this.preselected;
    }
    return this.treeView.getSelectedItem();
  }

  private ResourceItem getSelectedTreeItem() {
    if (this.treeView == null) {
      return null;
    }
    return this.treeView.getSelectedNode();
  }

  /**
   * True only when the selected node's kind is a FolderItem.
   */
  private boolean isSelectionEditable() {
    final ResourceItem node = this.getSelectedTreeItem();
    return node != null && node.getKind() instanceof FolderItem;
  }

  /**
   * Returns the selection only when it is present and unlocked, so callers need no further lock
   * check.
   */
  protected final SettingsItem getOpenTarget() {
    final ActionState state = new ActionState(this, true);
    if (state.hasSelection && !state.isLocked) {
      return this.getSelectedItem();
    }
    return null;
  }

  protected boolean canEditSelected() {
    final ActionState state = new ActionState(this, true);
    return state.hasItem && !state.isMutable;
  }

  /**
   * Requires an enabled manager in addition to an unlocked current item.
   */
  protected boolean canExportSelection() {
    final ActionState state = new ActionState(this, true);
    return state.hasItem && !state.isLocked && this.isManagerEnabled();
  }

  /**
   * Starts from the loaded widths so columns not shown now keep their saved values, then
   * overwrites by header text. For example, loaded Name 200 and Host 150 with Name now at 220
   * saves Name 220 and Host 150.
   */
  private void saveColumnWidths() {
    final Map map = (this.columnWidths != null) ? new HashMap<String, Integer>(this.columnWidths) : new HashMap<>();
    for (final TreeColumn treeColumn : treeView.getColumns()) {
      map.put(treeColumn.getText(), treeColumn.getWidth());
    }
    final AppSettings settings = AppSettings.instance();
    this.storeSettings(map, settings);
    settings.save();
  }

  /**
   * Keeps the loaded map so saveColumnWidths can merge into it on close.
   */
  private void restoreColumnWidths() {
    this.columnWidths = this.loadSettings(AppSettings.instance());
    this.treeView.setColumnWidths(this.columnWidths);
  }

  public void refresh() {
    treeView.refresh();
  }

  /**
   * Subclass hook that writes the header-to-width map into the settings before they are saved.
   */
  protected abstract void storeSettings(Map columnWidths, AppSettings settings);

  protected abstract Map loadSettings(AppSettings settings);

}
