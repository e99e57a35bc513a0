/*
 * Builds the "&Database" submenu under the given menu and keeps it in step with the current
 * context. buildDatabaseMenu creates the items group by group with separators between them, and
 * wires each item to an action on the window, the tree helper or the tree panel. Items tied to a
 * feature the runtime does not allow come back null and are still passed on. The update methods
 * then set text, accelerators and enabled state from a ContextMenuState and a connected flag.
 * Every update makes an item's enablement require both a live connection and the matching context
 * flag.
 */
package app.eldanex.gui;

import static app.eldanex.gui.MenuUtils.addSeparator;
import static app.utils.AppRuntime.canUseFeature;
import static app.utils.Localizer.pluralize;
import static t3.utils.swt.SwtUtils.isAlive;
import static t3.utils.swt.SwtUtils.setEnabled;
import static t3.utils.swt.SwtUtils.setText;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

import t3.eldanex.gui.query.QueryTab;
import t3.eldanex.gui.stats.StatsTab;
import app.utils.Feature;
import t3.utils.telemetry.Telemetry;
import app.utils.gui.AcceleratorWidget;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.ui.model.ConnectionModel;

/** Builds the Database menu with its submenus. */
public class DatabaseMenuBuilder {

	final AppWindow appWindow;
	private final Menu databaseMenu;
	/**
	 * Queried each time it is used, both in updateEnabled and when the Import action runs, so both
	 * always see the current connection rather than one fixed when the menu was built.
	 */
	final Supplier<ConnectionModel> connectionSupplier;
	final Supplier<ContextMenuState> contextSupplier;


	DatabaseMenuBuilder(AppWindow appWindow, Menu databaseMenu,
			Supplier<ConnectionModel> connectionSupplier,
			Supplier<ContextMenuState> contextSupplier) {
		this.appWindow = appWindow;
		this.databaseMenu = databaseMenu;
		this.connectionSupplier = connectionSupplier;
		this.contextSupplier = contextSupplier;
	}


	/** Build the Database menu and its submenus. */
	void buildDatabaseMenu() {
		// Items appear in the order they are created, so the sequence of calls below fixes the
		// visible layout.
		var menu = MenuFactory.createSubMenu(databaseMenu, "&Database");

		var addDbItem = MenuFactory.addItem(menu, "&Add Database...", appWindow.getTreeHelper()::addDatabase, SWT.PUSH);

		addSeparator(menu);

		// The returned group may hold a null copy-connection item when copying tree items is not
		// allowed.
		var copyPasteItems = createCopyPasteItems(menu);

		addSeparator(menu);

		var dropDbItem = MenuFactory.addItem(menu, "&Drop Database", appWindow.getTreeHelper()::dropDatabase, SWT.PUSH);

		addSeparator(menu);

		var addItems = createAddItems(menu);

		addSeparator(menu);

		var userRoleItems = createUserRoleItems(menu);
		var storedFunctionsItem = createStoredFunctionsItem(menu);

		addSeparator(menu);

		var statisticsItems = createStatisticsMenu(menu);

		addSeparator(menu);

		MenuItem opsItem = createOperationsItem(menu);

		addSeparator(menu);

		// The listener is added last so that every item already exists, and it receives this
		// builder together with every group built above, including any null feature-gated items.
		menu.addMenuListener(new MenuUpdateListener(this,
				addDbItem, copyPasteItems, dropDbItem, addItems,
				userRoleItems, storedFunctionsItem, statisticsItems, opsItem));
	}


	/** Create the stored functions menu item. */
	protected MenuItem createStoredFunctionsItem(Menu menu) {
		var storedFunctionsItem = new MenuItem(menu, SWT.PUSH);
		storedFunctionsItem.setText("Add / Edit Stored Functions");
		storedFunctionsItem.addSelectionListener(new StoredFunctionsListener(this));
		return storedFunctionsItem;
	}


	/** Create the current operations menu item if permitted. */
	protected MenuItem createOperationsItem(Menu menu) {
		// When the feature is not allowed, no Current Operations entry is added and null is
		// returned to buildDatabaseMenu.
		if (!canUseFeature(Feature.CURRENT_OPERATIONS)) {
			return null;
		}

		var opsItem = new MenuItem(menu, SWT.PUSH);
		opsItem.setText("Current &Operations");
		opsItem.addSelectionListener(new OpenDocumentListener(this));
		return opsItem;
	}


	void updateEnabled(MenuItem opsItem, ContextMenuState ctx) {
		// Enabled when the current connection already has a collection, query or statistics tab,
		// or when the tree has a selection and the context reports an active collection. Because
		// && binds tighter than ||, the selection test applies only to the last alternative.
		setEnabled(opsItem, null != appWindow.getTabOf(connectionSupplier.get(), CollectionTab.class)
				|| null != appWindow.getTabOf(connectionSupplier.get(), QueryTab.class)
				|| null != appWindow.getTabOf(connectionSupplier.get(), StatsTab.class)
				|| appWindow.getTreePanel().hasSelection() && ctx.hasActiveCollection);
	}


	@NotNull
	private StatisticsItems createStatisticsMenu(Menu menu) {
		var dbStatsItem = MenuFactory.addItem(menu, "Database &Statistics", appWindow::openStats, SWT.PUSH);
		// The profiler item gets a telemetry callback instead of an action on the window.
		var profilerItem = MenuFactory.createQueryProfilerItem(menu, Telemetry.INSTANCE::logQueryProfilerFromShellMenuDatabase);
		var collStatsItem = MenuFactory.addItem(menu, "Collection S&tatistics", appWindow::openAllStats, SWT.PUSH);
		return new StatisticsItems(dbStatsItem, profilerItem, collStatsItem);
	}


	@NotNull
	private UserRoleItems createUserRoleItems(Menu menu) {
		var manageUsersItem = MenuFactory.addFeatureItem(
				menu, "Manage &Users", Feature.USERS_TAB, appWindow::getEditorPanel);

		var manageRolesItem = MenuFactory.addFeatureItem(
				menu, "Manage &Roles", Feature.ROLES_TAB, appWindow::getResultPanel);

		return new UserRoleItems(manageUsersItem, manageRolesItem);
	}


	private AddItems createAddItems(Menu menu) {
		var addCollectionItem = MenuFactory.addItem(
				menu, "Add C&ollection...", () -> appWindow.getTreeHelper().addCollection("shellMenu"), SWT.PUSH);

		var addViewItem = MenuFactory.addFeatureItem(
				menu, "Add &View...", Feature.AGGREGATION_EDITOR, appWindow.getTreeHelper()::addView);

		var addBucketItem = MenuFactory.addItem(
				menu, "Add GridFS &Bucket...", appWindow.getTreeHelper()::addGridFsBucket, SWT.PUSH);

		return new AddItems(addCollectionItem, addViewItem, addBucketItem);
	}


	@NotNull
	private CopyPasteItems createCopyPasteItems(Menu menu) {
		// Built first so it sits at the top of the copy/paste group; it may be null.
		var copyConnectionItem = createCopyConnectionItem(menu);

		var copyItem = MenuFactory.addFeatureItem(
				menu, "&Copy All Collections/Views/Buckets",
				Feature.COPY_CONNECTION_TREE_ITEMS,
				() -> AppWindow.getInstance().getTreePanel().copyHelper.copySelection());

		// This item and the next are created with the same label and action; updateCopyPasteItems
		// later gives them different texts and different enable rules.
		var pasteItem = MenuFactory.addFeatureItem(
				menu, "&Paste Collection", Feature.COPY_CONNECTION_TREE_ITEMS,
				() -> AppWindow.getInstance().getTreePanel().paste());

		var pasteCollectionItem = MenuFactory.addFeatureItem(
				menu, "&Paste Collection", Feature.COPY_CONNECTION_TREE_ITEMS,
				() -> AppWindow.getInstance().getTreePanel().paste());

		var exportItem = MenuFactory.addItem(
				menu, "&Export Collections...", () -> AppWindow.getInstance().getTreePanel().exportCollections(), SWT.PUSH);

		var importItem = MenuFactory.addItem(
				menu, "&Import Collections...", () -> AppWindow.getInstance().importCollections(connectionSupplier.get().getUuid()), SWT.PUSH);

		return new CopyPasteItems(
				copyConnectionItem,
				copyItem,
				pasteItem,
				pasteCollectionItem,
				exportItem, importItem);
	}


	/** Create the copy-connection menu item if permitted. */
	protected AcceleratorWidget createCopyConnectionItem(Menu menu) {
		// Returns null when the feature is not allowed; the copy/paste group then carries a null
		// copy-connection item.
		if (!canUseFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) {
			return null;
		}
		// Created without text; updateCopyPasteItems sets its label and accelerator on each
		// update.
		var copyConnectionItem = new AcceleratorWidget(menu, SWT.PUSH);
		copyConnectionItem.addSelectionListener(new CopyConnectionListener(this));
		return copyConnectionItem;
	}


	/** Clear accelerators depending on whether the related items are alive. */
	protected static void clearAccelerators(CopyPasteItems cp, AcceleratorWidget dropDbItem) {
		// An accelerator of 0 removes the shortcut of the copy-all item whenever the
		// copy-connection item is not alive; the paste pair follows the same rule.
		if (!isAlive(cp.getCopyConnectionItem())) {
			cp.getCopyAllItem().setAccelerator(0);
		}

		if (!isAlive(cp.getPasteItem())) {
			cp.getPasteCollectionItem().setAccelerator(0);
		}

		if (!isAlive(dropDbItem)) {
			dropDbItem.setAccelerator(0);
		}
	}


	/** Update the Drop Database menu item text and state. */
	protected static void updateDropItem(AcceleratorWidget dropDbItem, ContextMenuState ctx, boolean isConnected) {
		// pluralize receives !ctx.singular, so a singular context gives "&Drop Database" and any
		// other context gives the plural form. The accelerator is applied after the text is set.
		setText(dropDbItem, "&Drop " + pluralize("Database", !ctx.singular));
		ShortcutUtils.applyAccelerator(dropDbItem, ShortcutAction.MAIN_MENU_DATABASE_DROP);
		setEnabled(dropDbItem, isConnected && ctx.canDropDatabase);
	}


	/** Update state and text of the copy/paste items based on context and clipboard. */
	protected void updateCopyPasteItems(CopyPasteItems items, boolean isConnected, ContextMenuState ctx, ContextMenuState clipboardCtx) {
		// The copy-all, paste-collection, export and import items each need a live connection and
		// their own flag from ctx.
		setEnabled(items.getCopyAllItem(), isConnected && ctx.canCopyAll);
		setEnabled(items.getPasteCollectionItem(), isConnected && ctx.canPasteCollection);
		// The paste-collection label carries the clipboard's own text, so it changes with whatever
		// was copied last.
		setText(items.getPasteCollectionItem(), "&Paste " + AppWindow.getInstance().getTreePanel().getClipboard().toString());
		setEnabled(items.getExportItem(), isConnected && ctx.canExport);
		setEnabled(items.getImportItem(), isConnected && ctx.canImport);

		setText(items.getCopyConnectionItem(), "Copy " + pluralize("Database", !ctx.singular));
		setEnabled(items.getCopyConnectionItem(), isConnected && ctx.canCopyConnection);
		ShortcutUtils.applyAccelerator(items.getCopyConnectionItem(), ShortcutAction.MAIN_MENU_DATABASE_COPY_DATABASES);

		// Unlike the other items, this label is pluralised from the clipboard size (for example, 2
		// clipboard items give "Paste Databases", 1 gives the singular), and its enablement comes
		// from clipboardCtx instead of ctx.
		setText(items.getPasteItem(), "Paste " + pluralize("Database", AppWindow.getInstance().getTreePanel().getClipboard().items.size() > 1));
		setEnabled(items.getPasteItem(), isConnected && clipboardCtx.canPasteDatabase);
		ShortcutUtils.applyAccelerator(items.getPasteItem(), ShortcutAction.MAIN_MENU_DATABASE_PASTE_DATABASES);
	}


	/** Update enabled state for Add items based on context and connection. */
	protected void updateAddItems(AddItems items, boolean isConnected, ContextMenuState ctx) {
		setEnabled(items.getAddCollectionItem(), isConnected && ctx.canAddCollection);
		setEnabled(items.getAddViewItem(), isConnected && ctx.canAddView);
		// The bucket item follows canAddCollection, the same flag used for Add Collection.
		setEnabled(items.getAddBucketItem(), isConnected && ctx.canAddCollection);
	}


	/** Update enabled state for user/role items based on context and connection. */
	protected void updateUserRoleItems(UserRoleItems items, boolean isConnected, ContextMenuState ctx) {
		setEnabled(items.getManageUsersItem(), isConnected && ctx.canManageUsers);
		setEnabled(items.getManageRolesItem(), isConnected && ctx.canManageRoles);
	}


	/** Update enabled state for statistics items based on context and connection. */
	protected void updateStatisticsItems(StatisticsItems items, boolean isConnected, ContextMenuState ctx) {
		// The three statistics items are gated separately by their own ctx flags.
		setEnabled(items.getDbStatsItem(), isConnected && ctx.canShowDbStats);
		setEnabled(items.getProfilerItem(), isConnected && ctx.canShowProfiler);
		setEnabled(items.getCollStatsItem(), isConnected && ctx.canShowCollStats);
	}

}
