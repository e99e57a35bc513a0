/*
 * Builds the main window's SWT menu bar and keeps its items in step with the license, the tree
 * selection and the active editor. attachTo creates a bar menu on a shell, and buildMenus fills it
 * with cascades in a fixed order. The File, Collection, Index and Help cascades are built here.
 * The Connection, Session, Tools, Admin and Shortcut cascades are built by helper objects that
 * share the same bar, a connection supplier and one shortcut table. An item is created only when
 * the license allows its feature, so many item fields stay null. Per-menu listeners and
 * applyMenuState later enable, disable or relabel the items, and refreshEdition rebuilds the whole
 * bar when the edition switches to or from the free edition.
 */
package app.eldanex.gui;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.jetbrains.annotations.NotNull;

import t3.eldanex.gui.bookmark.QueryEditor;
import t3.eldanex.gui.bookmark.QueryTabEditor;
import t3.eldanex.gui.connselect.HistoryItem;
import t3.eldanex.gui.importer.SettingsImporter;
import t3.eldanex.gui.whatsnew.WhatsNewDialog;
import t3.task.feature.FeatureGate;
import app.utils.AppConfig;
import app.utils.AppRuntime;
import app.utils.Edition;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.Localizer;
import app.utils.Platform;
import app.utils.TaskEditor;
import t3.utils.connman.tree.ConnectionItem;
import t3.utils.connman.tree.Server;
import app.utils.docsview.CollectionView;
import app.utils.gui.AcceleratorWidget;
import t3.utils.gui.dialogs.license.LicenseDialog;
import t3.utils.gui.settings.tree.LicenseDialogFeature;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.osx.CocoaUIEnhancer;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.ai.AiHelperSupport;
import t3.utils.settings.AppSettings;
import t3.utils.settings.keys.PrefKey;
import t3.utils.settings.session.ProductSession;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.Connection;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.tree.ConnectionTab;
import t3.utils.telemetry.Telemetry;
import t3.utils.tutorial.InAppTutorial;

/**
 * One instance owns one bar menu. Most item fields are written during buildMenus, then read by the
 * setters below and by listener objects that receive this instance.
 */
public class MainMenu {
    /**
     * Package-private so that the listener classes constructed with this instance can reach the
     * window.
     */
    final AppWindow appWindow;

    /**
     * Created once and kept across rebuilds. It is handed to ConnectionMenus and ShortcutMenus and
     * passed to every bindWidget call, so all shortcut-bound items of this bar register in the
     * same table.
     */
    private final ShortcutTable shortcutTable = new ShortcutTable();

    /**
     * Source of the shell, workspace and tab manager. The helper menus get it through the
     * getConnection method reference, so they read the value current at click time, including one
     * replaced later by setConnection.
     */
    Connection connection;
    private Menu menuBar;
    /**
     * Decides whether the Connect item is enabled and, on macOS, whether the application menu is
     * hooked instead of adding an Exit item.
     */
    private final boolean canConnect;
    /**
     * Becomes true after the first attachTo. addExitOrMacItems checks it so the macOS application
     * menu is hooked only during the first build, not again on a rebuild.
     */
    private boolean menuCreated;
    /**
     * Edition recorded by the last buildMenus; refreshEdition compares it with the current license
     * edition.
     */
    private Edition edition;

    /**
     * Each of these stays null when buildMenus skipped it because its feature is not available.
     */
    private AcceleratorWidget intelliShellItem;
    private AcceleratorWidget sqlItem;
    private AcceleratorWidget tasksItem;
    private AcceleratorWidget loadMenuItem;
    private AcceleratorWidget saveMenuItem;
    private AcceleratorWidget loadQueryItem;
    private AcceleratorWidget saveQueryItem;
    private AcceleratorWidget saveQueryAsItem;
    private AcceleratorWidget loadFileItem;
    private AcceleratorWidget saveFileItem;
    private AcceleratorWidget saveFileAsItem;
    private AcceleratorWidget loadTaskItem;
    private AcceleratorWidget saveTaskItem;
    private AcceleratorWidget saveTaskAsItem;
    /**
     * Package-private so that the menu listener classes can read and update these items.
     */
    AcceleratorWidget openCollectionTabItem;
    AcceleratorWidget aggregationItem;
    AcceleratorWidget mapReduceItem;
    AcceleratorWidget searchItem;
    AcceleratorWidget visualQueryBuilderItem;
    AcceleratorWidget aiHelperItem;
    AcceleratorWidget serverChartsItem;
    AcceleratorWidget serverStatusItem;
    AcceleratorWidget serverBuildInfoItem;
    private AcceleratorWidget quickstartItem;

    public Connection getConnection() {
        return connection;
    }

    /**
     * Three states: null means the server items have not been laid out since the last build, false
     * means plain push items, true means one cascade per item with an entry per server.
     */
    private Boolean showingConnectionMenus = null;

    /**
     * Origin tag passed to telemetry when the validator dialog is opened from this menu.
     */
    protected static final String shellMenuId = "shellMenu";
    AcceleratorWidget exportItem;
    AcceleratorWidget importItem;
    private AcceleratorWidget copyCollectionItem;
    AcceleratorWidget addIndexItem;
    AcceleratorWidget addValidatorItem;
    AcceleratorWidget addViewItem;
    private ConnectionMenus connectionMenus;
    private AdminMenus adminMenus;
    private ToolMenus toolMenus;
    private SessionMenus sessionMenus;
    private ShortcutMenus shortcutMenus;

    /**
     * Uses canConnect false, which leaves Connect disabled and skips the macOS application menu
     * hook.
     */
    public MainMenu(AppWindow appWindow, Connection connection) {
        this(appWindow, connection, false);
    }

    public MainMenu(AppWindow appWindow, Connection connection, boolean canConnect) {
        this.connection = connection;
        this.appWindow = appWindow;
        this.canConnect = canConnect;
    }

    /**
     * The bar must exist before buildMenus, because every builder adds its cascade to menuBar. The
     * shell shows it only after it is filled, and menuCreated is set last, so the first build
     * still hooks the macOS application menu.
     */
    public void attachTo(Shell shell) {
        menuBar = new Menu(shell, SWT.BAR);
        buildMenus();
        shell.setMenuBar(menuBar);
        menuCreated = true;
    }

    /**
     * Attaches to the shell of the current connection, so the connection must already be set.
     */
    public void create() {
        attachTo(connection.getShell());
    }

    /**
     * Does nothing once the bar is disposed or the window is exiting, because rebuilding would
     * touch widgets that are going away.
     */
    public void refreshEdition() {
        if (menuBar.isDisposed() || appWindow.isExitRequested()) {
            return;
        }
        // The menus are rebuilt only when switching to or from the free edition
        if (edition == Edition.FREE || AppRuntime.getLicenseInfo().getEdition() == Edition.FREE) {
            // Example: the stored edition is FREE and the license now reports another edition, so
            // both tests pass and the bar is rebuilt. Stored and current are both FREE, so the
            // inner test fails and nothing happens. Neither is FREE, so the outer test fails even
            // if they differ.
            if (edition != AppRuntime.getLicenseInfo().getEdition()) {
                // Empties the bar so that buildMenus appends new cascades into an empty bar
                // instead of next to the old ones.
                for (MenuItem menuItem : menuBar.getItems()) {
                    menuItem.dispose();
                }
                // Forces the next populateConnections to lay out the server items again, since the
                // rebuilt File menu holds new push items.
                showingConnectionMenus = null;
                buildMenus();
            }
        }
    }

    /**
     * The call order sets the left-to-right order of the cascades. The edition is recorded first,
     * so refreshEdition compares against the edition the menus were built for. Each run replaces
     * the helper objects. removeEmptyCascades runs last, because feature checks can leave a
     * cascade empty or ending in a separator.
     */
    private void buildMenus() {
        edition = AppRuntime.getLicenseInfo().getEdition();
        buildFileMenu();
        // Each helper gets the getConnection supplier rather than the connection itself, so it
        // follows later setConnection calls.
        connectionMenus = new ConnectionMenus(appWindow, menuBar, this::getConnection, shortcutTable);
        connectionMenus.buildConnectionMenu();
        sessionMenus = new SessionMenus(appWindow, menuBar, this::getConnection, this::isConnected);
        sessionMenus.buildSessionMenu();
        buildCollectionMenu();
        buildIndexMenu();
        toolMenus = new ToolMenus(appWindow, menuBar, this::getConnection);
        toolMenus.buildToolsMenu();
        adminMenus = new AdminMenus(appWindow, menuBar, this::getConnection, this::isConnected);
        adminMenus.buildAdminMenu();
        shortcutMenus = new ShortcutMenus(appWindow, menuBar, this::getConnection, shortcutTable);
        shortcutMenus.buildShortcutMenu();
        buildHelpMenu();
        removeEmptyCascades();
    }

    /**
     * Several items here may be null when their feature is unavailable. The three server items are
     * created as plain push items with no listener. addSingleConnectionItems or
     * addConnectionSubmenus later recreates them with listeners.
     */
    void buildFileMenu() {
        Menu fileMenu = MenuFactory.createCascade(menuBar, "&File");
        addConnectItem(fileMenu);
        MenuSeparators.addSeparator(fileMenu);
        AcceleratorWidget addDatabase = MenuFactory.createItem(fileMenu, "&Add Database...", this.appWindow.getTreeHelper()::addDatabase, SWT.PUSH);
        MenuSeparators.addSeparator(fileMenu);
        intelliShellItem = addIntelliShellItem(fileMenu);
        sqlItem = addSqlItem(fileMenu);
        tasksItem = addTasksItem(fileMenu);
        searchItem = addSearchItem(fileMenu);
        AcceleratorWidget manageConnections = addSqlConnectionsItem(fileMenu);
        MenuSeparators.addSeparator(fileMenu);
        loadMenuItem = addLoadMenu(fileMenu);
        saveMenuItem = addSaveMenu(fileMenu);
        MenuSeparators.addSeparator(fileMenu);
        // When server charts are not licensed, the field is set to null and the layout methods
        // skip the charts item.
        if (AppRuntime.canUseFeature(Feature.SERVER_STATUS_CHARTS)) {
            this.serverChartsItem = new AcceleratorWidget(fileMenu, SWT.PUSH);
            this.serverChartsItem.setText("Server Status &Charts");
        } else {
            serverChartsItem = null;
        }
        this.serverStatusItem = new AcceleratorWidget(fileMenu, SWT.PUSH);
        this.serverStatusItem.setText("Server Stat&us");
        this.serverBuildInfoItem = new AcceleratorWidget(fileMenu, SWT.PUSH);
        this.serverBuildInfoItem.setText("Server &Build Info");
        // Runs last, so the Exit item, when present, ends the File menu after its own separator.
        addExitOrMacItems(fileMenu);
        // The add-database and manage-connections items are not kept in fields, so this listener
        // is their only holder after the build.
        fileMenu.addMenuListener(new FileMenuListener(this, addDatabase, fileMenu, manageConnections));
    }

    /**
     * Expects at least one selected tree item whose data is a ConnectionTab. Only the first
     * selection is used, and its connection node's children are filtered to ConnectionItem
     * instances. The number of these decides between plain items and cascades per server.
     */
    final void populateConnections(Menu parent, ConnectionTree tree) {
        Object[] selectedConnections = Arrays.stream(tree.getSelection())
                .map(Widget::getData)
                .toArray();
        ConnectionTab connectionTab = null;
        if (selectedConnections.length > 0) {
            connectionTab = (ConnectionTab) selectedConnections[0];
        }
        List connItems = (List) connectionTab.getConnectionNode().getChildren().stream()
                .filter(treeItem -> treeItem instanceof ConnectionItem)
                .collect(Collectors.toList());
        int size = connItems.size();
        // Both null and false count as not showing cascades here. The null state is still told
        // apart in the test below.
        final boolean showingMenus = Boolean.TRUE.equals(showingConnectionMenus);
        // Several servers get one submenu entry each, a single server gets plain items
        if (!showingMenus && size > 1) {
            // Trace: state null with 3 servers gives cascades, and state false with 3 also gives
            // cascades. State true with 3 leaves the existing cascades untouched. State null with
            // 1 server gives plain items, state true with 1 returns to plain items, and state
            // false with 1 changes nothing.
            addConnectionSubmenus(parent, connItems);
        } else if ((showingConnectionMenus == null) || (showingMenus && size <= 1)) {
            addSingleConnectionItems(parent);
        }
    }

    /**
     * The flag is set before the items are recreated, so the next populateConnections sees the new
     * layout.
     */
    private void addSingleConnectionItems(Menu parent) {
        showingConnectionMenus = false;

        // Only touched when the charts item exists, that is when the feature was allowed at build
        // time.
        if (!SwtUtils.isDisposed(this.serverChartsItem)) {
            this.serverChartsItem = this.recreateItem(parent, this.serverChartsItem, SWT.PUSH);
            this.serverChartsItem.addSelectionListener(new ServerChartsListener(this));
        }

        // recreateItem returns a fresh widget with no listeners, so each item gets its listener
        // again here after every relayout.
        this.serverStatusItem = this.recreateItem(parent, this.serverStatusItem, SWT.PUSH);
        this.serverStatusItem.addSelectionListener(new ServerStatusListener(this));

        this.serverBuildInfoItem = this.recreateItem(parent, this.serverBuildInfoItem, SWT.PUSH);
        this.serverBuildInfoItem.addSelectionListener(new ServerBuildInfoListener(this));
    }

    /**
     * Turns the three server items into cascades. Each cascade gets one push item per server,
     * labeled with the server's label, and each listener is bound to that server.
     */
    private void addConnectionSubmenus(Menu parent, List connItems) {

        showingConnectionMenus = true;

        Menu chartsMenu = null;
        if (!SwtUtils.isDisposed(this.serverChartsItem)) {
            this.serverChartsItem = this.recreateItem(parent, this.serverChartsItem, SWT.CASCADE);
            chartsMenu = new Menu(this.serverChartsItem);
            this.serverChartsItem.setMenu(chartsMenu);
        }

        this.serverStatusItem = this.recreateItem(parent, this.serverStatusItem, SWT.CASCADE);
        Menu statusMenu = new Menu(this.serverStatusItem);
        this.serverStatusItem.setMenu(statusMenu);

        this.serverBuildInfoItem = this.recreateItem(parent, this.serverBuildInfoItem, SWT.CASCADE);
        Menu buildInfoMenu = new Menu(this.serverBuildInfoItem);
        this.serverBuildInfoItem.setMenu(buildInfoMenu);
        for (Server connItem : (List<Server>) connItems) {
            // The charts cascade exists only when the charts feature was allowed, so charts
            // entries are added only then.
            if (chartsMenu != null) {
                MenuItem statsMenuItem = new MenuItem(chartsMenu, SWT.PUSH);
                statsMenuItem.setText(connItem.getLabel());
                statsMenuItem.addSelectionListener(new CollectionConnectionListener(this, connItem));
            }
            MenuItem statsMenuItem = new MenuItem(statusMenu, SWT.PUSH);
            statsMenuItem.setText(connItem.getLabel());
            statsMenuItem.addSelectionListener(new ConnectionListener(this, connItem));
            MenuItem infoMenuItem = new MenuItem(buildInfoMenu, SWT.PUSH);
            infoMenuItem.setText(connItem.getLabel());
            infoMenuItem.addSelectionListener(new ConnectionIndexListener(this, connItem));
        }
    }

    /** Replaces an item with a new one of the given style at the same position and with the same text. */
    private AcceleratorWidget recreateItem(
            Menu parent,
            AcceleratorWidget oldItem,
            int style
    ) {
        // The index is read and the text copied before dispose, because dispose takes the item out
        // of the parent's list. Example: the old item sits at index 5, so it is disposed and the
        // new one is inserted at 5. Listeners and submenus of the old item are not carried over,
        // so callers add them.
        int oldItemIndex = Arrays.asList(parent.getItems()).indexOf(oldItem);
        String itemText = oldItem.getText();
        oldItem.dispose();
        AcceleratorWidget newChartsItem = new AcceleratorWidget(parent, style, oldItemIndex);
        newChartsItem.setText(itemText);
        return newChartsItem;
    }

    /**
     * The grouped item records built below are handed to CollectionMenuListener, which is their
     * only holder after this method. Only the items kept in fields can be reached from elsewhere.
     */
    void buildCollectionMenu() {
        Menu collectionMenu = MenuFactory.createCascade(menuBar, "Co&llection");

        this.openCollectionTabItem = this.addCollectionTabItem(collectionMenu);
        this.aggregationItem = this.addAggregationItem(collectionMenu);
        this.mapReduceItem = this.addMapReduceItem(collectionMenu);
        MenuSeparators.addSeparator(collectionMenu);
        DocumentMenuItems documentItems = this.buildDocumentActions(collectionMenu);
        MenuSeparators.addSeparator(collectionMenu);
        this.visualQueryBuilderItem = this.addVisualQueryBuilderItem(collectionMenu);
        this.aiHelperItem = this.addAiHelperItem(collectionMenu);
        MenuSeparators.addSeparator(collectionMenu);
        this.addExportImportItems(collectionMenu);
        MenuSeparators.addSeparator(collectionMenu);
        this.addIndexDialogItems(collectionMenu);
        MenuSeparators.addSeparator(collectionMenu);
        ViewMenuItems viewItems = this.buildCollectionActions(collectionMenu);
        MenuSeparators.addSeparator(collectionMenu);
        CollectionMenuItems collectionItems = this.buildCollectionActionsMenu(collectionMenu);

        collectionMenu.addMenuListener(new CollectionMenuListener(
                this,
                documentItems,
                viewItems,
                collectionItems,
                collectionMenu
        ));
    }

    /**
     * The first two states stand for collection selections and the third for view selections; b is
     * the enablement applied when any of them has a selection. The plural form follows the first
     * state's singleSelection even when only the second has a selection. With no selection, the
     * label resets and the item is disabled. The accelerator is reapplied in every branch.
     */
    protected void updateCopyCollection(ContextMenuState contextMenuState, ContextMenuState contextMenuState1, boolean b, ContextMenuState contextMenuState2) {
        if (contextMenuState.hasSelection || contextMenuState1.hasSelection) {
            SwtUtils.setText(copyCollectionItem, "Cop&y " + Localizer.pluralize("Collection", !contextMenuState.singleSelection));
            SwtUtils.setEnabled(copyCollectionItem, b);
        } else if (contextMenuState2.hasSelection) {
            SwtUtils.setText(copyCollectionItem, "Cop&y " + Localizer.pluralize("View", !contextMenuState2.singleSelection));
            SwtUtils.setEnabled(copyCollectionItem, b);
        } else {
            SwtUtils.setText(copyCollectionItem, "Cop&y Collection");
            SwtUtils.setEnabled(copyCollectionItem, false);
        }
        ShortcutUtils.applyAccelerator(copyCollectionItem, ShortcutAction.MAIN_MENU_COLLECTION_COPY);
    }

    /**
     * Says View when the first state has a sole selection and Collection otherwise. Enablement is
     * computed separately by MenuFactory from all four inputs.
     */
    private void updateOpenCollection(ContextMenuState treeItem, ContextMenuState databaseMenuState, ContextMenuState connectionMenuState, boolean documentsViewActive) {
        if (treeItem.soleSelection) {
            SwtUtils.setText(this.openCollectionTabItem, "&Open View Tab");
        } else if (!databaseMenuState.soleSelection && !connectionMenuState.soleSelection) {
            SwtUtils.setText(this.openCollectionTabItem, "&Open Collection Tab");
        } else {
            SwtUtils.setText(this.openCollectionTabItem, "&Open Collection Tab");
        }
        SwtUtils.setEnabled(this.openCollectionTabItem, MenuFactory.computeOpenTabEnabled(documentsViewActive, treeItem, databaseMenuState, connectionMenuState));
    }

    @NotNull
    private CollectionMenuItems buildCollectionActionsMenu(Menu collectionMenu) {
        AcceleratorWidget renameCollection = MenuFactory.createItem(collectionMenu, "Rena&me Collection...", this.appWindow.getTreeHelper()::renameCollection, SWT.PUSH);
        AcceleratorWidget duplicateCollection = MenuFactory.createItem(collectionMenu, "D&uplicate Collection", () -> this.appWindow.getNotifier().duplicateCollection(), SWT.PUSH);
        AcceleratorWidget clearCollection = MenuFactory.createItem(collectionMenu, "C&lear Collection", this.appWindow.getTreeHelper()::clearCollection, SWT.PUSH);
        AcceleratorWidget dropCollection = MenuFactory.createItem(collectionMenu, "D&rop Collection", this.appWindow.getTreeHelper()::dropCollection, SWT.PUSH);

        return new CollectionMenuItems(
            renameCollection,
            duplicateCollection,
            clearCollection,
            dropCollection
        );
    }

    @NotNull
    private ViewMenuItems buildCollectionActions(Menu collectionMenu) {
        AcceleratorWidget logQueryProfilerItem = MenuFactory.createQueryProfilerItem(collectionMenu, Telemetry.INSTANCE::logQueryProfilerFromShellMenuCollection);
        AcceleratorWidget collectionInfo = MenuFactory.createItem(collectionMenu, "S&how Collection Statistics", this.appWindow::openTableStats, SWT.PUSH);
        MenuFactory.createItem(collectionMenu, "Collection Hi&story", () -> app.history.CollectionHistoryTab.open(this.appWindow), SWT.PUSH);
        // Null when the gate names an app feature that the license does not allow.
        AcceleratorWidget maskCollection = addFeatureItem(collectionMenu, "&Mask Collection/View", IconKey.DataMasking, FeatureGate.DATA_MASKING);
        AcceleratorWidget createDiagram = this.addSchemaItem(collectionMenu);
        AcceleratorWidget reschema = addFeatureItem(collectionMenu, "Reschema...", IconKey.Reschema, FeatureGate.RESCHEMA);
        AcceleratorWidget compare = addCompareItem(collectionMenu);

        return new ViewMenuItems(
            logQueryProfilerItem,
            collectionInfo,
            maskCollection,
            createDiagram,
            reschema,
            compare
        );
    }

    /**
     * Each action looks up the documents view for the current connection at click time and does
     * nothing when there is none.
     */
    @NotNull
    private DocumentMenuItems buildDocumentActions(Menu collectionMenu) {
        AcceleratorWidget insertDocuments = this.addInsertDocumentItem(collectionMenu);
        AcceleratorWidget createUpdate = MenuFactory.createItem(collectionMenu, "Update Dialog...", () -> {
            CollectionView docsView = this.appWindow.getDocsView(connection);
            if (docsView != null) {
                docsView.openUpdateDialog(false);
            }
        }, SWT.PUSH);
        AcceleratorWidget createDelete = MenuFactory.createItem(collectionMenu, "Delete Dialog...", () -> {
            CollectionView docsView = this.appWindow.getDocsView(connection);
            if (docsView != null) {
                docsView.openDeleteDialog(false);
            }
        }, SWT.PUSH);

        return new DocumentMenuItems(insertDocuments, createUpdate, createDelete);
    }

    private void addIndexDialogItems(Menu collectionMenu) {
        addIndexItem = MenuFactory.createItem(collectionMenu, "Add &Index...", appWindow.getTreeHelper()::addIndex, SWT.PUSH);
        // Telemetry is logged before the validator editor opens, tagged with this menu's origin
        // id.
        addValidatorItem = MenuFactory.createFeatureItem(collectionMenu, "Add / Edit &Validator...", Feature.ADD_EDIT_VALIDATORS, () -> {
            Telemetry.INSTANCE.logValidatorOpen(shellMenuId);
            appWindow.getTreeHelper().editValidator();
        });
        addViewItem = MenuFactory.createFeatureItem(collectionMenu, "Add Vie&w Here...", Feature.AGGREGATION_EDITOR, () -> appWindow.getTreePanel().viewHandler.addViewHere());
    }

    /**
     * copyCollectionItem is kept in a field so that updateCopyCollection can relabel and enable it
     * later. The export and import items are kept for the listeners.
     */
    private void addExportImportItems(Menu dbMenu) {
        exportItem = MenuFactory.createItem(dbMenu, "&Export...", () -> appWindow.getTreePanel().export(), SWT.PUSH);
        importItem = MenuFactory.createItem(dbMenu, "&Import...", () -> appWindow.importCollections(null), SWT.PUSH);
        copyCollectionItem = MenuFactory.createFeatureItem(dbMenu, "Cop&y Collection", Feature.COPY_CONNECTION_TREE_ITEMS, () -> appWindow.getTreePanel().collectionHandler.copyCollection());
    }

    /**
     * None of these items is stored in a field; IndexMenuListener receives them and is the only
     * one that updates them.
     */
    void buildIndexMenu() {
        Menu indexMenu = MenuFactory.createCascade(menuBar, "&Index");

        AcceleratorWidget open = MenuFactory.createItem(indexMenu, "&Edit Index...", appWindow.getTreeHelper()::editIndex, SWT.PUSH);
        AcceleratorWidget viewOpen = MenuFactory.createItem(indexMenu, "&View details", appWindow.getTreeHelper()::viewIndexDetails, SWT.PUSH);
        AcceleratorWidget copyIndex = MenuFactory.createFeatureItem(indexMenu, "Cop&y Index", Feature.COPY_CONNECTION_TREE_ITEMS,
                () -> appWindow.getTreePanel().indexHandler.copyIndex());
        AcceleratorWidget delete = MenuFactory.createItem(indexMenu, "&Drop Index", () -> appWindow.getTreeHelper().dropIndex(), SWT.PUSH);
        // Hide and unhide share one tree-helper call that differs only in the flag.
        AcceleratorWidget hide = MenuFactory.createItem(indexMenu, "&Hide Index", () -> appWindow.getTreeHelper().setIndexHidden(true), SWT.PUSH);
        AcceleratorWidget unHide = MenuFactory.createItem(indexMenu, "&UnHide Index", () -> appWindow.getTreeHelper().setIndexHidden(false), SWT.PUSH);

        indexMenu.addMenuListener(new IndexMenuListener(this, open, viewOpen, copyIndex, delete, hide, unHide));
    }

    /**
     * Which items appear depends on the ROBO flag, the platform, the license, a feature flag and
     * the global toolbar setting, all read once at build time.
     */
    void buildHelpMenu() {
        Menu helpMenu = MenuFactory.createCascade(menuBar, "&Help");
        if (!FeatureFlag.ROBO.isEnabled()) {
            MenuFactory.createItem(helpMenu, "My &License", () -> LicenseDialog.open(this.connection.getShell(), LicenseDialogFeature.PROFILE_AND_LICENSE), SWT.PUSH);
        }
        if (AppRuntime.getLicenseInfo().isTrial()) {
        }
        // On macOS, About is not added here. addExitOrMacItems puts a MacAboutHandler in the
        // application menu instead, when canConnect is set.
        if (!Platform.isMac()) {
            MenuSeparators.addSeparator(helpMenu);
            MenuFactory.createItem(helpMenu, "&About...", () -> appWindow.getConnectionDialogs().showAbout(connection.getShell()), SWT.PUSH);
        }
        MenuSeparators.addSeparator(helpMenu);
        // Kept in a field so that updateQuickstart can enable or disable it later when preferences
        // change.
        this.quickstartItem = MenuFactory.createItem(helpMenu, "Quickstart", () -> AppWindow.adaptFunction(parent -> t3.eldanex.gui.quickstart.QuickstartPage.create((org.eclipse.swt.widgets.Composite) parent)).setText("Quickstart"), SWT.PUSH);
        // Called right away so the item starts in the state the preferences ask for.
        this.updateQuickstart();
        if (!FeatureFlag.ROBO.isEnabled()) {
            MenuFactory.createItem(helpMenu, "What's New", () -> WhatsNewDialog.open(this.connection.getWorkspace()), SWT.PUSH);
        }
        this.addUpdateCheckItem(helpMenu);
        if (FeatureFlag.ACCESS_MANAGER.isEnabled()) {
            MenuFactory.createItem(helpMenu, "Import Settings from Acme Workbench Desktop", () -> new SettingsImporter().importSettings(AppWindow.getShell()), SWT.PUSH);
        }
        // The support links appear only when the global toolbar setting equals "B".
        if (AppSettings.getInstance().get(PrefKey.GlobalToolbar).equals("B")) {
            MenuSeparators.addSeparator(helpMenu);
            addHelpItem(helpMenu, "Contact Support", AppConfig.CONTACT_SUPPORT);
            addHelpItem(helpMenu, "Submit a Feature Request", AppConfig.FEATURE_REQUEST);
            addHelpItem(helpMenu, "Submit Feedback", AppConfig.FEEDBACK);
        }
        if (!FeatureFlag.ROBO.isEnabled()) {
            MenuSeparators.addSeparator(helpMenu);
            addTutorialsMenu(helpMenu);
            addHelpItem(helpMenu, "Knowledge Base", AppConfig.KNOWLEDGE_BASE);
            MenuSeparators.addSeparator(helpMenu);
            addHelpItem(helpMenu, "How to Set Up Your Acme Workbench Licenses", AppConfig.LICENSE_SETUP);
            // The label is built from the runtime display name at build time.
            addHelpItem(helpMenu, "Getting Started with " + AppRuntime.getDisplayName(), AppConfig.GETTING_STARTED);
            addHelpItem(helpMenu, "How to Query MongoDB with SQL", AppConfig.QUERY_WITH_SQL);
            addHelpItem(helpMenu, "Migration From SQL", AppConfig.MIGRATION_FROM_SQL);
        }
    }

    /** The server tree's context menu: this bar's Connection, Database, Collection and Index menus, for the tree's selection. */
    void buildTreeMenu(Menu popup) {
        // A second MainMenu is pointed at the popup, so the collection and index items it creates
        // land in its own fields and leave this bar's fields alone. It shares this window and
        // connection. The connection and session cascades are built with this instance's supplier
        // and shortcut table.
        MainMenu tree = new MainMenu(appWindow, connection);
        tree.menuBar = popup;
        new ConnectionMenus(appWindow, popup, this::getConnection, shortcutTable).buildConnectionMenu();
        new SessionMenus(appWindow, popup, this::getConnection, this::isConnected).buildSessionMenu();
        tree.buildCollectionMenu();
        tree.buildIndexMenu();
    }

    /** Drops trailing separators of each cascade and removes cascades left without items. */
    public void removeEmptyCascades() {
        for (MenuItem item : menuBar.getItems()) {
            // Skips push and separator items on the bar itself; only cascades are trimmed.
            if ((item.getStyle() & SWT.CASCADE) != 0) {
                Menu menu = item.getMenu();
                if (menu.getItemCount() != 0) {
                    // Checks only the final item. A cascade whose last item is a separator loses
                    // that one separator.
                    final MenuItem local = menu.getItem(menu.getItemCount() - 1);
                    if ((local.getStyle() & SWT.SEPARATOR) != 0) {
                        local.dispose();
                    }
                }
                // Example: a cascade whose only item was a separator is empty after the removal
                // above and is disposed in the same pass.
                if (menu.getItemCount() == 0) {
                    item.dispose();
                }
            }
        }
    }

    /**
     * Returns when the item is missing or disposed, for example on a menu that has no Help
     * cascade. Otherwise enablement follows the quickstart preference, and the tooltip explains
     * why the item is disabled.
     */
    public void updateQuickstart() {
        if (SwtUtils.isDisposed(this.quickstartItem)) {
            return;
        }
        this.quickstartItem.setEnabled(AppSettings.getInstance().isQuickstartEnabled());
        if (!this.quickstartItem.getEnabled()) {
            this.quickstartItem.setToolTipText("Disabled in Preferences");
        }
    }

    /**
     * Maps one MenuState snapshot onto the items. The load cascade is first set by
     * setLoadSaveEnabled, and the later load calls can only switch it on. Example: no editor is
     * active but a query is loadable, so load and save are disabled, then the load cascade, load
     * file and load query are switched back on while save stays off.
     */
    public void applyMenuState(MenuState menuState) {
        this.setOpenCollectionTabEnabled(menuState.openCollectionTabEnabled);
        this.setAggregationEnabled(menuState.aggregationEnabled);
        this.setIntelliShellEnabled(menuState.intelliShellEnabled);
        this.setMapReduceEnabled(menuState.mapReduceEnabled);
        this.setVisualQueryBuilderEnabled(menuState.visualQueryBuilderEnabled);
        this.setAiHelperEnabled(menuState.aiHelperEnabled);

        // Editor actions stay on while any editor, shell, SQL or aggregation view is active.
        this.getShortcutMenus().setEditorActionsEnabled(menuState.editorActive || menuState.intelliShellEnabled || menuState.sqlEnabled || menuState.aggregationEnabled);
        this.getShortcutMenus().setResultActionsEnabled(menuState.resultActionsEnabled);

        this.setLoadSaveEnabled(menuState.fileEditorActive || menuState.queryEditorActive || menuState.scriptEditorActive || menuState.taskEditorActive);
        this.setSaveFilesEnabled(menuState.fileEditorActive);
        // Query and script editors share the save items; only the label changes with the script
        // flag.
        this.setSaveQueryState(menuState.queryEditorActive || menuState.scriptEditorActive, menuState.scriptEditorActive);
        this.setLoadMenuEnabled(menuState.fileEditorActive || menuState.queryLoadable || menuState.scriptLoadable);
        // Load query is enabled for an active or loadable query or script, and its label says
        // script when a script is active or loadable.
        this.setLoadQueryState(menuState.queryEditorActive || menuState.scriptEditorActive || menuState.queryLoadable || menuState.scriptLoadable, menuState.scriptEditorActive || menuState.scriptLoadable);
        this.setTaskMenuEnabled(menuState.taskEditorActive);

        this.getShortcutMenus().setTabActionsEnabled(menuState.tabActionsEnabled);
    }

    /** The Result page of a collection tab is shown (or not): the View menu's result commands follow. */
    public void setResultsActive(boolean active) {
        this.getShortcutMenus().setResultActionsEnabled(active);
    }

    /** The documents of a collection tab have the focus: cut, paste and select all (text commands) are off. */
    public void setResultsFocused(boolean focused) {
        this.getShortcutMenus().setEditorActionsEnabled(!focused);
    }

    /**
     * Each setter forwards one field to SwtUtils. The field can be null when its feature was not
     * allowed at build time.
     */
    public void setOpenCollectionTabEnabled(boolean enabled) {
        SwtUtils.setEnabled(this.openCollectionTabItem, enabled);
    }

    public void setAggregationEnabled(boolean enabled) {
        SwtUtils.setEnabled(this.aggregationItem, enabled);
    }

    public void setIntelliShellEnabled(boolean enabled) {
        SwtUtils.setEnabled(this.intelliShellItem, enabled);
    }

    public void setSqlEnabled(boolean enabled) {
        SwtUtils.setEnabled(this.sqlItem, enabled);
    }

    public void setTasksEnabled(boolean enabled) {
        SwtUtils.setEnabled(this.tasksItem, enabled);
    }

    public void setMapReduceEnabled(boolean enabled) {
        SwtUtils.setEnabled(this.mapReduceItem, enabled);
    }

    public void setVisualQueryBuilderEnabled(boolean enabled) {
        SwtUtils.setEnabled(this.visualQueryBuilderItem, enabled);
    }

    public void setAiHelperEnabled(boolean enabled) {
        SwtUtils.setEnabled(this.aiHelperItem, enabled);
    }

    /**
     * Sets both cascades to the same baseline, which the later load calls in applyMenuState may
     * only raise.
     */
    public void setLoadSaveEnabled(boolean enabled) {
        SwtUtils.setEnabled(this.loadMenuItem, enabled);
        SwtUtils.setEnabled(this.saveMenuItem, enabled);
    }

    public void setSaveFilesEnabled(boolean enabled) {
        SwtUtils.setEnabled(this.saveFileItem, enabled);
        SwtUtils.setEnabled(this.saveFileAsItem, enabled);
    }

    /**
     * Only ever switches the load cascade on, so a false value disables the load file item but
     * leaves the cascade as setLoadSaveEnabled left it.
     */
    public void setLoadMenuEnabled(boolean enabled) {
        if (enabled) {
            SwtUtils.setEnabled(this.loadMenuItem, true);
        }
        SwtUtils.setEnabled(this.loadFileItem, enabled);
    }

    /**
     * Save and save-as share one flag. isScript switches both labels between query and script
     * wording while keeping their mnemonics.
     */
    public void setSaveQueryState(boolean enabled, boolean isScript) {
        SwtUtils.setEnabled(this.saveQueryItem, enabled);
        SwtUtils.setEnabled(this.saveQueryAsItem, enabled);
        SwtUtils.setText(this.saveQueryItem, isScript ? "&Save script" : "&Save query");
        SwtUtils.setText(this.saveQueryAsItem, isScript ? "Save script &as" : "Save query &as");
    }

    /**
     * Like setLoadMenuEnabled, this can switch the load cascade on but never off.
     */
    public void setLoadQueryState(boolean enabled, boolean isScript) {
        if (enabled) {
            SwtUtils.setEnabled(this.loadMenuItem, true);
        }
        SwtUtils.setEnabled(this.loadQueryItem, enabled);
        SwtUtils.setText(this.loadQueryItem, isScript ? "&Load script" : "&Load query");
    }

    public void setTaskMenuEnabled(boolean enabled) {
        SwtUtils.setEnabled(this.loadTaskItem, enabled);
        SwtUtils.setEnabled(this.saveTaskItem, enabled);
        SwtUtils.setEnabled(this.saveTaskAsItem, enabled);
    }

    public ShortcutMenus getShortcutMenus() {
        return this.shortcutMenus;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * False when no connection is set. It is passed as a supplier to the session and admin menus
     * so they test the current connection.
     */
    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    public ShortcutTable getShortcutTable() {
        return this.shortcutTable;
    }

    /**
     * Bound to the shortcut table so the shortcut reaches it, and enabled only when this menu was
     * created with canConnect.
     */
    protected AcceleratorWidget addConnectItem(final Menu menu) {
        final AcceleratorWidget connectItem = MenuFactory.createTextItem(menu, "Co&nnect...");
        ShortcutUtils.bindWidget(connectItem, ShortcutAction.MAIN_MENU_FILE_CONNECT, this.shortcutTable);
        connectItem.addSelectionListener(new ConnectListener(this));
        connectItem.setEnabled(canConnect);
        return connectItem;
    }

    /**
     * The cascade itself is always created, but its query and task entries are null when those
     * features are unavailable. Only the load file entry always exists.
     */
    protected AcceleratorWidget addLoadMenu(final Menu fileMenu) {
        Menu loadMenu      = new Menu(fileMenu);
        AcceleratorWidget loadItem = new AcceleratorWidget(fileMenu, SWT.CASCADE);
        loadItem.setImage(IconRegistry.get(IconKey.Open));
        loadItem.setText("&Load");
        loadItem.setMenu(loadMenu);

        this.loadQueryItem = addLoadQueryItem(loadMenu);
        this.loadFileItem = addLoadFileItem(loadMenu);
        this.loadTaskItem = addLoadTaskItem(loadMenu);
        return loadItem;
    }

    /**
     * Three groups separated by separators: query, file and task saves. The query and task entries
     * can be null when their feature is unavailable.
     */
    protected AcceleratorWidget addSaveMenu(Menu fileMenu) {
        Menu saveMenu = new Menu(fileMenu);
        AcceleratorWidget saveItem = new AcceleratorWidget(fileMenu, SWT.CASCADE);
        saveItem.setImage(IconRegistry.get(IconKey.Save));
        saveItem.setText("&Save");
        saveItem.setMenu(saveMenu);

        this.saveQueryItem = addSaveQueryItem(saveMenu);
        this.saveQueryAsItem = addSaveQueryAsItem(saveMenu);
        MenuSeparators.addSeparator(saveMenu);
        this.saveFileItem = addSaveFileItem(saveMenu);
        this.saveFileAsItem = addSaveFileAsItem(saveMenu);
        MenuSeparators.addSeparator(saveMenu);
        this.saveTaskItem = addSaveTaskItem(saveMenu);
        this.saveTaskAsItem = addSaveTaskAsItem(saveMenu);

        return saveItem;
    }

    protected AcceleratorWidget addLoadFileItem(final Menu menu) {
        AcceleratorWidget inner = MenuFactory.createTextItem(menu, "&Load file");
        inner.setImage(IconRegistry.get(IconKey.OpenFile));
        inner.addSelectionListener(new LoadFileListener(this));
        ShortcutUtils.bindWidget(inner, ShortcutAction.MAIN_MENU_FILE_OPEN_FILE,
                this.shortcutTable);
        return inner;
    }

    /**
     * Null when saved queries are not licensed. The listener resolves the active tab at click
     * time.
     */
    protected AcceleratorWidget addLoadQueryItem(final Menu menu) {
        if (!AppRuntime.canUseFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
            return null;
        }
        final AcceleratorWidget inner = MenuFactory.createTextItem(menu, "&Load query");
        inner.setImage(IconRegistry.get(IconKey.Open));
        inner.addListener(SWT.Selection, event -> {
            // Looked up on every click through the connection field, so it follows a connection
            // replaced by setConnection.
            DocumentTab task = this.connection.getTabManager().getActiveTab();
            // A history item wraps the tab that does the loading
            if (task instanceof HistoryItem) {
                task = ((HistoryItem) task).getInnerTab();
            }
            // Does nothing when the active tab, after unwrapping, is not a query editor.
            if (task instanceof QueryEditor) {
                ((QueryEditor) task).loadQuery();
            }
        });
        ShortcutUtils.bindWidget(inner, ShortcutAction.MAIN_MENU_QUERY_LOAD_QUERY, this.shortcutTable);
        return inner;
    }

    /**
     * Null when tasks are not licensed. Otherwise loads into the active tab only when that tab is
     * a task editor.
     */
    protected AcceleratorWidget addLoadTaskItem(final Menu menu) {
        if (!AppRuntime.canUseFeature(Feature.TASKS)) {
            return null;
        }
        final AcceleratorWidget avItem = MenuFactory.createTextItem(menu, "&Load task");
        avItem.setImage(IconRegistry.get(IconKey.OpenTask));
        avItem.addListener(SWT.Selection, event -> {
            DocumentTab task = this.connection.getTabManager().getActiveTab();
            if (task instanceof TaskEditor) {
                ((TaskEditor) task).loadTask();
            }
        });
        ShortcutUtils.bindWidget(avItem, ShortcutAction.MAIN_MENU_TASK_LOAD_TASK, this.shortcutTable);
        return avItem;
    }

    protected AcceleratorWidget addSaveFileItem(final Menu menu) {
        AcceleratorWidget inner = MenuFactory.createTextItem(menu, "&Save file");
        inner.setImage(IconRegistry.get(IconKey.SaveAsFile));
        inner.addSelectionListener(new SaveFileListener(this));
        ShortcutUtils.bindWidget(inner, ShortcutAction.MAIN_MENU_FILE_SAVE_FILE, this.shortcutTable);
        return inner;
    }

    protected AcceleratorWidget addSaveFileAsItem(final Menu menu) {
        AcceleratorWidget innerSaveFileAs = MenuFactory.createTextItem(menu, "Save file &as");
        innerSaveFileAs.setImage(IconRegistry.get(IconKey.SaveAsFile));
        innerSaveFileAs.addSelectionListener(new SaveFileAsListener(this));
        ShortcutUtils.bindWidget(innerSaveFileAs, ShortcutAction.MAIN_MENU_FILE_SAVE_FILE_AS,
                this.shortcutTable);
        return innerSaveFileAs;
    }

    /**
     * Unlike loading, there is no history-item unwrapping here; only a QueryTabEditor tab is
     * saved.
     */
    protected AcceleratorWidget addSaveQueryItem(final Menu menu) {
        if (!AppRuntime.canUseFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
            return null;
        }
        AcceleratorWidget inner = MenuFactory.createTextItem(menu, "&Save query");
        inner.setImage(IconRegistry.get(IconKey.Save));
        inner.addListener(SWT.Selection, event -> {
            DocumentTab task = this.connection.getTabManager().getActiveTab();
            if (task instanceof QueryTabEditor) {
                ((QueryTabEditor) task).saveQuery();
            }
        });
        ShortcutUtils.bindWidget(inner, ShortcutAction.MAIN_MENU_QUERY_SAVE_QUERY,
                this.shortcutTable);
        return inner;
    }

    /**
     * Same feature check and tab lookup as save query, calling the save-as variant.
     */
    protected AcceleratorWidget addSaveQueryAsItem(final Menu menu) {
        if (!AppRuntime.canUseFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
            return null;
        }
        AcceleratorWidget inner = MenuFactory.createTextItem(menu, "Save query &as");
        inner.setImage(IconRegistry.get(IconKey.Save));
        inner.addListener(SWT.Selection, event -> {
            DocumentTab task = this.connection.getTabManager().getActiveTab();
            if (task instanceof QueryTabEditor) {
                ((QueryTabEditor) task).saveQueryAs();
            }
        });
        ShortcutUtils.bindWidget(inner, ShortcutAction.MAIN_MENU_QUERY_SAVE_QUERY_AS, this.shortcutTable);
        return inner;
    }

    /**
     * The task save and save-as items follow the same pattern: null without the tasks feature,
     * otherwise a call on the active task editor.
     */
    protected AcceleratorWidget addSaveTaskItem(final Menu menu) {
        if (!AppRuntime.canUseFeature(Feature.TASKS)) {
            return null;
        }
        AcceleratorWidget avItem = MenuFactory.createTextItem(menu, "&Save task");
        avItem.setImage(IconRegistry.get(IconKey.SaveAsTask));
        avItem.addListener(SWT.Selection, event -> {
            DocumentTab task = this.connection.getTabManager().getActiveTab();
            if (task instanceof TaskEditor) {
                ((TaskEditor) task).saveTask();
            }
        });
        ShortcutUtils.bindWidget(avItem, ShortcutAction.MAIN_MENU_TASK_SAVE_TASK, this.shortcutTable);
        return avItem;
    }

    protected AcceleratorWidget addSaveTaskAsItem(final Menu menu) {
        if (!AppRuntime.canUseFeature(Feature.TASKS)) {
            return null;
        }
        AcceleratorWidget avItem = MenuFactory.createTextItem(menu, "Save task &as");
        avItem.setImage(IconRegistry.get(IconKey.SaveAsTask));
        avItem.addListener(SWT.Selection, event -> {
            DocumentTab task = this.connection.getTabManager().getActiveTab();
            if (task instanceof TaskEditor) {
                ((TaskEditor) task).saveTaskAs();
            }
        });
        ShortcutUtils.bindWidget(avItem, ShortcutAction.MAIN_MENU_TASK_SAVE_TASK_AS, this.shortcutTable);
        return avItem;
    }

    /**
     * Null without the value search feature. It is built directly as a push item rather than
     * through MenuFactory, then bound to its shortcut.
     */
    private AcceleratorWidget addSearchItem(final Menu fileMenu) {
        if (!AppRuntime.canUseFeature(Feature.VALUE_SEARCH)) {
            return null;
        }
        AcceleratorWidget valueSearchItem = new AcceleratorWidget(fileMenu, SWT.PUSH);
        valueSearchItem.setText("Search in...");
        ShortcutUtils.bindWidget(valueSearchItem, ShortcutAction.MAIN_MENU_FILE_OPEN_VALUESEARCH,
                this.shortcutTable);
        valueSearchItem.setImage(IconRegistry.get(IconKey.Search));
        valueSearchItem.addSelectionListener(new SearchListener(this));
        return valueSearchItem;
    }

    /**
     * Null without SQL import. At click time the handler reaches the application through the
     * window singleton, not through appWindow.
     */
    private AcceleratorWidget addSqlConnectionsItem(final Menu menu) {
        if (!AppRuntime.canUseFeature(Feature.SQL_IMPORT)) {
            return null;
        }
        AcceleratorWidget manageSqlItem = new AcceleratorWidget(menu, SWT.PUSH);
        manageSqlItem.setText("Manage S&QL Connections");
        manageSqlItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event ->
                AppWindow.getInstance().getMongoApp().manageSqlConnections()));
        return manageSqlItem;
    }

    /**
     * On macOS with canConnect, no Exit item is added, and the application menu is hooked only
     * during the first build; later builds return at once. Everywhere else, a separator and an
     * Exit item bound to its shortcut end the menu.
     */
    protected void addExitOrMacItems(final Menu menu) {
        if (Platform.isMac() && this.canConnect) {
            if (this.menuCreated) {
                return;
            }
            // On macOS, quitting goes through the application menu instead of an Exit item
            final CocoaUIEnhancer enhancer = new CocoaUIEnhancer(getAppTitle());
            final MacAboutHandler about = new MacAboutHandler(this);
            final MacPreferencesHandler prefs = new MacPreferencesHandler(this);
            enhancer.hookApplicationMenu(
                    AppWindow.getShell().getDisplay(),
                    event -> {
                        if (event.doit) {
                            event.doit = this.appWindow.confirmExit();
                        }
                        if (event.doit && !ProductSession.getInstance().isShuttingDown()) {
                            event.doit = Connection.canCloseAll();
                        }
                        if (event.doit) {
                            this.appWindow.requestExit();
                        }
                    },
                    about, prefs
            );
        } else {
            MenuSeparators.addSeparator(menu);
            final AcceleratorWidget exitItem = MenuFactory.createTextItem(menu, "E&xit");
            ShortcutUtils.bindWidget(exitItem, ShortcutAction.MAIN_MENU_FILE_EXIT,
                    this.shortcutTable);
            exitItem.addSelectionListener(new ExitListener(this));
        }
    }

    @NotNull
    private static String getAppTitle() {
        String localizedDisplayName = AppRuntime.getDisplayName();
        if (!FeatureFlag.ROBO.isEnabled()) {
            localizedDisplayName += " for MongoDB";
        }
        return localizedDisplayName;
    }

    /**
     * Null without IntelliShell. addShortcutItem builds the item, and the listener is added here;
     * the SQL, tasks, map-reduce and aggregation items follow the same pattern.
     */
    protected AcceleratorWidget addIntelliShellItem(final Menu menu) {
        if (!AppRuntime.canUseFeature(Feature.INTELLISHELL)) {
            return null;
        }
        AcceleratorWidget inner = addShortcutItem(menu, "Open Inte&lliShell", IconKey.IntelliShell, ShortcutAction.MAIN_MENU_FILE_OPEN_INTELLISHELL);
        inner.addSelectionListener(new IntelliShellListener(this));
        return inner;

    }

    protected AcceleratorWidget addTasksItem(final Menu menu) {
        if (!AppRuntime.canUseFeature(Feature.TASKS)) {
            return null;
        }
        AcceleratorWidget avItem = addShortcutItem(menu, "Open &Tasks", IconKey.Tasks, ShortcutAction.MAIN_MENU_FILE_OPEN_TASKS);
        avItem.addSelectionListener(new TasksListener(this));
        return avItem;
    }

    protected AcceleratorWidget addSqlItem(final Menu menu) {
        if (!AppRuntime.canUseFeature(Feature.SQL_QUERY)) {
            return null;
        }
        AcceleratorWidget sqlItem = addShortcutItem(menu, "Open S&QL", IconKey.SQLQuery, ShortcutAction.MAIN_MENU_FILE_OPEN_SQL);
        sqlItem.addSelectionListener(new SqlListener(this));
        return sqlItem;
    }

    /**
     * createFeatureItem can return null, so the image is set only on a created item. The same
     * holds for the schema item below.
     */
    protected AcceleratorWidget addCompareItem(final Menu menu) {
        AcceleratorWidget dcs = MenuFactory.createFeatureItem(menu, "&Compare To...", Feature.COMPARE_AND_SYNC,
                this.appWindow.getDataHub()::openCompare);
        if (dcs != null) {
            dcs.setImage(IconRegistry.get(IconKey.DCS));
        }
        return dcs;
    }

    protected AcceleratorWidget addSchemaItem(final Menu menu) {
        AcceleratorWidget diagram = MenuFactory.createFeatureItem(menu, "&Analyze Schema...", Feature.SCHEMA_EXPLORER,
                this.appWindow.getDataHub()::openSchemaAnalyzer);
        if (diagram != null) {
            diagram.setImage(IconRegistry.get(IconKey.SchemaExplorer));
        }
        return diagram;
    }

    /**
     * A gate with no app feature always gets an item. A gate with one gets an item only when the
     * license allows it. Example: a gate whose app feature is null passes the test and the item is
     * created.
     */
    protected AcceleratorWidget addFeatureItem(final Menu menu, final String text, final IconKey iconKey, final FeatureGate appFeature) {
        if (appFeature.getAppFeature() != null && !AppRuntime.canUseFeature(appFeature.getAppFeature())) {
            return null;
        }
        AcceleratorWidget avItem = MenuFactory.createTextItem(menu, text);
        avItem.setImage(IconRegistry.get(iconKey));
        avItem.addSelectionListener(new FeatureListener(this, appFeature));
        return avItem;
    }

    /**
     * Starts disabled; setVisualQueryBuilderEnabled turns it on once a suitable view is active.
     */
    protected AcceleratorWidget addVisualQueryBuilderItem(final Menu menu) {
        if (!AppRuntime.canUseFeature(Feature.VISUAL_QUERY_BUILDER)) {
            return null;
        }
        AcceleratorWidget vqbItem = MenuFactory.createTextItem(menu, "&Show Visual Query Builder");
        ShortcutUtils.bindWidget(vqbItem,
                ShortcutAction.MAIN_MENU_COLLECTION_TOGGLE_VQB, this.shortcutTable);
        vqbItem.setEnabled(false);
        vqbItem.addSelectionListener(new VqbListener(this));
        return vqbItem;
    }

    /**
     * The checks run in order: the feature is licensed, not blocked, then the global flag, then
     * the legacy flag. With the global flag on, only a shortcut is registered and null is
     * returned, so aiHelperItem stays null.
     */
    protected AcceleratorWidget addAiHelperItem(final Menu menu) {
        if (!AppRuntime.canUseFeature(Feature.AI_HELPER)) {
            return null;
        }
        if (AiHelperSupport.isAiHelperBlocked()) {
            return null;
        }

        // The global AI helper only gets a shortcut, no menu item
        if (FeatureFlag.AI_HELPER_GLOBAL.isEnabled()) {
            // enabledWhen re-evaluates the flag, license and block at trigger time, so the
            // shortcut follows changes made after the build.
            shortcutTable.register(ShortcutAction.MAIN_MENU_COLLECTION_TOGGLE_AI_HELPER)
                    .enabledWhen(
                            () -> FeatureFlag.AI_HELPER_GLOBAL.isEnabled()
                                    && AppRuntime.canUseFeature(Feature.AI_HELPER)
                                    && !AiHelperSupport.isAiHelperBlocked()
                    )
                    .onTrigger(() -> AiHelperGlobalUtil.toggleAiHelper(this.appWindow, "shortcut"));
            return null;
        }

        if (!FeatureFlag.AI_HELPER_LEGACY.isEnabled()) {
            return null;
        }

        // Created only under the legacy flag. It starts disabled and is enabled later through
        // setAiHelperEnabled.
        AcceleratorWidget aiHelperItem = MenuFactory.createTextItem(menu, "&Show AI Helper");
        ShortcutUtils.bindWidget(aiHelperItem,
                ShortcutAction.MAIN_MENU_COLLECTION_TOGGLE_AI_HELPER, this.shortcutTable);
        aiHelperItem.setEnabled(false);
        aiHelperItem.addSelectionListener(new AiHelperListener(this));
        return aiHelperItem;
    }

    /**
     * Starts disabled. At click time it inserts into the current documents view, if there is one.
     */
    protected AcceleratorWidget addInsertDocumentItem(final Menu menu) {
        AcceleratorWidget insert = MenuFactory.createItem(menu, "Insert &Document...", () -> {
            CollectionView docsView = this.appWindow.getDocsView(connection);
            if (docsView != null) {
                docsView.insertDocument();
            }
        }, SWT.PUSH);
        insert.setEnabled(false);
        return insert;
    }

    protected AcceleratorWidget addMapReduceItem(final Menu menu) {
        if (!AppRuntime.canUseFeature(Feature.MAP_REDUCE)) {
            return null;
        }
        AcceleratorWidget mapReduce = addShortcutItem(menu, "Open &Map-Reduce", IconKey.MapReduceColor, ShortcutAction.MAIN_MENU_COLLECTION_OPEN_MAP_REDUCE);
        mapReduce.addSelectionListener(new MapReduceListener(this));
        return mapReduce;
    }

    protected AcceleratorWidget addAggregationItem(final Menu menu) {
        if (!AppRuntime.canUseFeature(Feature.AGGREGATION_EDITOR)) {
            return null;
        }
        AcceleratorWidget aggregation = addShortcutItem(menu, "Open &Aggregation Editor", IconKey.Aggregation, ShortcutAction.MAIN_MENU_COLLECTION_OPEN_AGGREGATION_EDITOR);
        aggregation.addSelectionListener(new AggregationListener(this));
        return aggregation;
    }

    /**
     * Null without the collection tab feature. Otherwise it is bound to its shortcut and added
     * with its icon.
     */
    protected AcceleratorWidget addCollectionTabItem(final Menu menu) {
        if (!AppRuntime.canUseFeature(Feature.COLLECTION_TAB)) {
            return null;
        }
        AcceleratorWidget collectionTab = MenuFactory.createTextItem(menu, "&Open Collection Tab");
        ShortcutUtils.bindWidget(collectionTab,
                ShortcutAction.MAIN_MENU_COLLECTION_OPEN_COLLECTION_TAB, this.shortcutTable);
        ShortcutUtils.bindWidget(collectionTab,
                ShortcutAction.MAIN_MENU_COLLECTION_OPEN_COLLECTION_TAB, this.shortcutTable);

        collectionTab.addSelectionListener(new CollectionTabListener(this));
        collectionTab.setImage(IconRegistry.get(IconKey.Collection));
        return collectionTab;
    }

    /**
     * Each help item opens its configured link through HelpLinkListener. The item is returned for
     * callers that need it.
     */
    protected MenuItem addHelpItem(final Menu menu, final String text, final AppConfig whatsNewURI) {
        final AcceleratorWidget whatsNew = MenuFactory.createTextItem(menu, text);
        whatsNew.addSelectionListener(new HelpLinkListener(this, whatsNewURI));
        return whatsNew;
    }

    /**
     * The manifest check comes first. When updates are unsupported, the item is disabled and a
     * note is added. Otherwise an administrator block, read as a Boolean where only TRUE counts,
     * disables it with a different note.
     */
    protected AcceleratorWidget addUpdateCheckItem(final Menu menu) {
        final AcceleratorWidget updateItem = MenuFactory.createTextItem(menu, "Check for Updates...");
        updateItem.addSelectionListener(new UpdateCheckListener(this, updateItem));
        if (AppRuntime.getAppManifest().isUpdateUnsupported()) {
            updateItem.setEnabled(false);
            updateItem.setText(updateItem.getText() + " (not available in this edition)");
        } else if (Boolean.TRUE.equals(AiHelperSupport.isUpdateCheckDisabled())) {
            updateItem.setText(updateItem.getText() + " (Disabled by Administrator)");
            updateItem.setEnabled(false);
        }
        return updateItem;
    }

    /**
     * A cascade of five tutorial entries. Each opens its tutorial tab in the current connection's
     * workspace at click time.
     */
    private void addTutorialsMenu(final Menu menu) {
        final Menu tutotorialsMenu = new Menu(menu);
        final AcceleratorWidget item = new AcceleratorWidget(menu, SWT.CASCADE);
        item.setText("In-app tutorials");
        item.setMenu(tutotorialsMenu);

        final AcceleratorWidget mockTutorial = new AcceleratorWidget(tutotorialsMenu, SWT.NONE);
        final AcceleratorWidget dataMaskingTutorial = new AcceleratorWidget(tutotorialsMenu, SWT.NONE);
        final AcceleratorWidget migrationToSqlTutorial = new AcceleratorWidget(tutotorialsMenu, SWT.NONE);
        final AcceleratorWidget migrationFromSqlTutorial = new AcceleratorWidget(tutotorialsMenu, SWT.NONE);
        final AcceleratorWidget rescheamTutorial = new AcceleratorWidget(tutotorialsMenu, SWT.NONE);
        mockTutorial.setText("Aggregation");
        dataMaskingTutorial.setText("Data Masking");
        migrationToSqlTutorial.setText("Migration to SQL");
        migrationFromSqlTutorial.setText("Migration from SQL");
        rescheamTutorial.setText("Reschema");

        mockTutorial.addListener(SWT.Selection, e -> InAppTutorial.AGGREGATION.createInAppTutorialTab(connection.getWorkspace()));
        dataMaskingTutorial.addListener(SWT.Selection, e -> InAppTutorial.DATA_MASKING.createInAppTutorialTab(connection.getWorkspace()));
        migrationToSqlTutorial.addListener(SWT.Selection, e -> InAppTutorial.MIGRATION_TO_SQL.createInAppTutorialTab(connection.getWorkspace()));
        migrationFromSqlTutorial.addListener(SWT.Selection, e -> InAppTutorial.MIGRATION_FROM_SQL.createInAppTutorialTab(connection.getWorkspace()));
        rescheamTutorial.addListener(SWT.Selection, e -> InAppTutorial.RESCHEMA.createInAppTutorialTab(connection.getWorkspace()));
    }

    /**
     * Shared builder for a text item with an icon and a shortcut bound in this menu's table.
     * Callers add the selection listener themselves.
     */
    @NotNull
    private AcceleratorWidget addShortcutItem(
            Menu menu,
            String text,
            IconKey icon,
            ShortcutAction shortcutAction
    ) {
        AcceleratorWidget item = MenuFactory.createTextItem(menu, text);
        item.setImage(IconRegistry.get(icon));
        ShortcutUtils.bindWidget(item,
                shortcutAction, this.shortcutTable);
        return item;
    }
}
