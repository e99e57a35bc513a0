/*
 * Builds and maintains the application's global toolbar entirely through static state.
 * `initialize` loads the saved icon and label settings, creates a container under the shell, and
 * picks the shell's native toolbar or a freshly created one. It then fills the toolbar, applies
 * the saved visibility and subscribes to runtime change events. `populate` adds items in a fixed
 * order and records each item's entry for tooltips; items whose feature the runtime disallows are
 * skipped. Icon-size, label and license changes go through `rebuild`, which disposes and
 * repopulates the items; on older macOS, hiding swaps the toolbar's private view field by
 * reflection.
 */
package app.eldanex.gui;

import static app.eldanex.gui.IconSize.*;
import static app.utils.ToolId.*;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.ToolId;
import app.utils.gui.AcceleratorWidget;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.settings.AppSettings;
import t3.utils.support.SupportUrlBuilder;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactories;

public class GlobalToolBar {
	/**
	 * Platform flags are computed once at class load; on the macOS versions listed in onModernMac
	 * the toolbar is created inside the container instead of taken from the shell.
	 */
	private static final boolean onWindows = app.utils.Platform.isWindows();
	private static final boolean onLinux = app.utils.Platform.isLinux();
	private static final boolean onMac = app.utils.Platform.isMac();
	private static final boolean onModernMac = app.utils.Platform.isMacOsMonterey()
			|| app.utils.Platform.isMacOsVentura() || app.utils.Platform.isMacOsSonoma();
	/**
	 * Extra vertical pixels between a drop-down item's bottom edge and the popup menu shown under
	 * it: 0 on Windows, 4 elsewhere.
	 */
	public static final int menuYOffset = onWindows ? 0 : 4;
	private static final int spacing = 8;
	/**
	 * Width given to spacer separators by addSpacer: 25 on Windows, 10 elsewhere; modern macOS
	 * overrides it with 25 inside addSpacer.
	 */
	private static final int separatorWidth = onWindows ? 22 + 3 : 9 + 1;

	static AppWindow appWindow;
	static ToolBar toolBar;
	private static Composite container;
	/**
	 * License info snapshot taken at the start of each populate, compared against the current
	 * license info in onStateChanged.
	 */
	private static t3.common.license.DisplayInfoProvider connection;
	private static boolean viewDetached = false;
	/**
	 * The toolbar's own view object while it is swapped out on older macOS; null when no swap is
	 * active.
	 */
	private static Object savedView;
	static OwnerPanel tooltip;
	/**
	 * Maps each created item to its entry so tooltips can find the tool and feature; replaced with
	 * a new map on every populate.
	 */
	static Map<ToolItem, ToolBarEntry> itemFeatures;
	/**
	 * Maps a tool id to its item for items added through addFeatureItem; cleared on every
	 * populate.
	 */
	static Map featureItems = new HashMap<>();
	final static String GLOBAL_TOOLBAR_ID = "globalToolbar";

	/**
	 * Order matters: settings must be loaded before populate reads ToolBarSettings, the container
	 * must exist before recreateToolBar (which returns early without it), and applyVisibility
	 * needs toolBar to be assigned.
	 */
	public static void initialize(AppWindow window) {
		appWindow = window;

		final boolean collapsed = loadSettings();

		createContainer();

		setupToolBar();

		applyVisibility(collapsed);

		app.utils.AppRuntime.getListeners().addChangeListener(GlobalToolBar::onStateChanged);
	}

	private static void createContainer() {
		// The grid data indents by half the spacing (4 px) on both axes and grabs horizontal
		// space; setContainerLayout may later replace the zero-margin layout.
		container = new ToolBarContainer(AppWindow.getShell(), SWT.NONE);

		container.setLayoutData(
				GridDataBuilder.create().indent(spacing / 2, spacing / 2).span(1, 1).grab(true, false).build());
		container.setLayout(GridLayoutBuilder.create().margins(0, 0, 0, 0).build());
	}

	private static void setupToolBar() {
		// Use the shell's native toolbar except on newer macOS versions
		if (!onModernMac) {
			toolBar = AppWindow.getShell().getToolBar();
		}
		// The native toolbar is absent on modern macOS, or when the shell has none; a new toolbar
		// is then built in the container. Otherwise the native one gets theming, dark drop-down
		// arrows and shell listeners. Both paths then get hover and mouse handling and their
		// items.
		if (null == toolBar) {
			setContainerLayout();
			addBorderPainter();
			recreateToolBar();
		} else {
			toolBar.setForeground(app.utils.gui.Colors.foreground());
			addDropdownPainter();
			toolBar.setLayoutData(GridDataBuilder.create().indent(spacing / 2, spacing / 2).span(1, 1).grab(true, false).build());
			addShellListeners();
			addIconMenu(toolBar);
		}
		toolBar.addMouseTrackListener(new MouseTrackHandler());
		addMouseHandler();

		populate(toolBar);
	}

	/**
	 * The border is painted only on Windows and modern macOS. While the toolbar is hidden it is
	 * drawn in the container background, which erases it; the fallback color is used when the
	 * theme defines no smooth-border color.
	 */
	private static void addBorderPainter() {
		container.addPaintListener(event -> {
			if (onWindows || onModernMac) {
				Color color = Theme.getColor("smooth-border", app.utils.gui.Colors.rgb(203, 202, 203));
				SwtUtils.drawBorder(event.gc, container, toolBar.isVisible() ? color : container.getBackground(),
						false, true, false, false);
			}
		});
	}

	/**
	 * Modern macOS gets larger margins (10, 1, 8, 8) than other platforms (0, 0, 4, 4).
	 */
	private static void setContainerLayout() {
		if (onModernMac) {
			container.setLayout(GridLayoutBuilder.create().margins(10, 1, 8, 8)
					.build());
		} else {
			container.setLayout(GridLayoutBuilder.create().margins(0, 0, 4, 4)
					.build());
		}
	}

	private static void addDropdownPainter() { // Dark theme
		// In the dark theme each drop-down item gets a dark arrow image drawn over it. The image
		// is drawn at the item's right edge minus the image width minus a scaled 5 px. Vertically
		// it sits at half the toolbar height minus the image height plus a scaled 1 px (2 px on
		// Catalina or earlier), into a 9×6 target.
		toolBar.addPaintListener(event -> {
			if (t3.utils.gui.theming.ThemeManager.INSTANCE.isDark()) {
				for (ToolItem toolItem : toolBar.getItems()) {
					final Rectangle itemBounds = toolItem.getBounds();
					if ((toolItem.getStyle() & SWT.DROP_DOWN) != 0) {
						Image image = app.utils.gui.ImageUtils.loadImage("t3/utils/Icons8/dark/Dropdown-arrow.png"); //$NON-NLS-1$
						Rectangle srcBounds = image.getBounds();
						event.gc.drawImage(image, srcBounds.x, srcBounds.y, srcBounds.width,
								srcBounds.height, itemBounds.x + itemBounds.width - srcBounds.width -
										SwtUtils.scaleX(5), toolBar.getBounds().height / 2 - srcBounds.height +
										(SwtUtils.scaleY(app.utils.Platform.isMacCatalinaOrEarlier() ? 2 : 1)),
								9, 6);
					}
				}
			}
		});
	}

	private static void addShellListeners() {
		// Redraw the toolbar whenever the shell is resized
		AppWindow.getShell().addListener(SWT.Resize, event -> toolBar.redraw());
		// On close, the saved view is written back so the toolbar holds its own view again if it
		// is still detached; any reflection failure is ignored.
		AppWindow.getShell().addListener(SWT.Close, event -> {
			if (savedView != null) {
				try {
					FieldUtils.writeField(toolBar, "view", savedView);
				} catch (Exception e) {
					// ignore
				}
			}
		});
	}

	private static void addMouseHandler() {
		toolBar.addMouseListener(new ToolBarMouseListener());
	}

	/**
	 * Does nothing until createContainer has run. The normal factory is used, with the icon menu
	 * attached, unless the ROBO or enterprise flag is on; in that case the alternate factory is
	 * used and no menu is attached. The new toolbar copies the container background.
	 */
	private static void recreateToolBar() {
		if (container == null) {
			return;
		}
		container.layout(true, true);

		if (!FeatureFlag.ROBO.isEnabled() && !FeatureFlag.ENTERPRISE_GLOBAL_TOOLBAR.isEnabled()) {
			toolBar = (ToolBar) WidgetFactories.toolBarFactory.createToolBar(container);
			addIconMenu(toolBar);
		} else {
			toolBar = (ToolBar) WidgetFactories.alternateToolBarFactory.createToolBar(container);
		}

		toolBar.setLayoutData(GridDataBuilder.create().indent(spacing / 2, spacing / 2).grab(true, true).build());

		toolBar.setBackground(container.getBackground());
	}

	private static void setItemText(ToolItem item, String string) {
		if (onLinux && ToolBarSettings.isIconsHidden()) {
			item.setText(new String(new char[] {}) + string
					+ new String(new char[] {}));
		} else {
			item.setText(string);
		}
	}

	/**
	 * Called on every runtime change event. It returns early when SwtUtils.isUsable(toolBar) holds
	 * or an exit is requested. Otherwise it rebuilds if either the snapshot or the current license
	 * is FREE, either is unavailable, or their editions differ. For example, a PRO snapshot
	 * followed by a FREE current license triggers a rebuild.
	 */
	public static void onStateChanged() {
		if (SwtUtils.isUsable(toolBar) || appWindow.isExitRequested()) {
			return;
		}
		boolean connectionEditionInvalid = connection.getEdition() == app.utils.Edition.FREE
				|| app.utils.AppRuntime.getLicenseInfo().getEdition() == app.utils.Edition.FREE;
		boolean connectionAvailabilityChanged = connection.isUnavailable() || app.utils.AppRuntime
				.getLicenseInfo().isUnavailable();
		boolean editionChanged = connection.getEdition() != app.utils.AppRuntime.getLicenseInfo()
				.getEdition();

		if (connectionEditionInvalid || editionChanged || connectionAvailabilityChanged) {
			rebuild();
		}
	}

	/**
	 * Items are disposed first; the controls placed in separator items are children of the bar and
	 * are disposed by the second loop.
	 */
	static public void disposeItems(ToolBar bar) {
		ToolItem[] items = bar.getItems();
		for (ToolItem item : items) {
			item.dispose();
		}
		for (Control control : bar.getChildren()) {
			control.dispose();
		}
	}

	private static void rebuild() {
		// Redraw is suspended on the parent while items are swapped, then re-enabled before the
		// layout passes.
		toolBar.getParent().setRedraw(false);
		disposeItems(toolBar);
		// On Linux the toolbar widget itself is replaced. The hover handler, mouse listener and
		// height hint that setupToolBar gave the old widget must therefore be applied again.
		if (onLinux) {
			toolBar.dispose();
			recreateToolBar();
			toolBar.addMouseTrackListener(new MouseTrackHandler());
			addMouseHandler();
			resetHeightHint(toolBar);
		}
		populate(toolBar);
		// getParent() now refers to the parent of the possibly recreated toolbar.
		toolBar.getParent().setRedraw(true);
		toolBar.getParent().layout(true, true);
		toolBar.getParent().redraw();
		AppWindow.getShell().layout(true, true);
		// After the shell is laid out, the navigator (if present) and the window layout are
		// refreshed to account for the new toolbar height.
		if (appWindow.getNavigator() != null) {
			appWindow.getNavigator().refresh();
		}
		appWindow.rebuildLayout();
	}

	private static void populate(ToolBar bar) {
		// The snapshot is taken here so a later onStateChanged compares against the license in
		// effect when these items were built.
		connection = app.utils.AppRuntime.getLicenseInfo();

		itemFeatures = new HashMap<>();
		featureItems.clear();

		// With the enterprise flag on and ROBO off, EnterpriseToolBar supplies all items, and
		// neither connect nor any feature item below is added.
		if (FeatureFlag.ENTERPRISE_GLOBAL_TOOLBAR.isEnabled() && !FeatureFlag.ROBO.isEnabled()) {
			new EnterpriseToolBar(bar).addItems();
			return;
		}

		// Connect
		addConnectItem(bar,
				loadIcon(FeatureFlag.ROBO.isEnabled() ? IconKey.CreateNewConnection : IconKey.GlobalToolBarConnect));
		// On older macOS, addSeparatorControl creates nothing, so a plain SWT separator follows
		// the connect item instead.
		if (onMac && !onModernMac) {
			new ToolItem(bar, SWT.SEPARATOR);
		}

		addSpacer(bar);

		addCollectionItems(bar);
		addSqlItems(bar);
		addFeatureButton(bar, new ToolBarEntry(QUERY_PROFILER, Feature.QUERY_PROFILER,
				IconKey.GlobalToolBarQueryProfiler, () -> appWindow.openQueryProfiler()));
		// addSeparator adds nothing when the previous item is already a separator, so skipped
		// feature items do not leave doubled separators.
		addSeparator(bar);
		addSpacer(bar);

		addCompareItems(bar);
		addSpacer(bar);

		addFeatureButton(bar, new ToolBarEntry(TASKS, Feature.TASKS, IconKey.GlobalToolBarTasks, () -> appWindow
				.getCurrentTabState()));
		addSeparator(bar);

		addImportExportItems(bar);
		addFeatureButton(bar, new ToolBarEntry(DATAMASKING, Feature.DATA_MASKING,
				IconKey.GlobalToolBarDataMasking, () -> appWindow.openInCurrentTab(t3.task.feature.FeatureGate.DATA_MASKING)));
		addSeparator(bar);

		addMigrationItem(bar);

		addUserItems(bar);

		// The feedback button appears only outside ROBO mode; ROBO mode gets the want-more button
		// instead.
		if (!FeatureFlag.ROBO.isEnabled()) {
			addSpacer(bar);

			addFeatureButton(bar, new ToolBarEntry(FEEDBACK, null, IconKey.GlobalToolBarFeedback,
					() -> Program.launch(SupportUrlBuilder.buildTechSupportUrl().getUrl())));
		}

		if (FeatureFlag.ROBO.isEnabled()) {
			addSeparator(bar);
			addFeatureButton(bar,
					new ToolBarEntry(WANT_MORE, null, IconKey.GlobalToolBarWantMore, () ->
							new t3.common.licensing.importdialog.errors.WantMoreDialog(bar.getShell()).open()));
		}
	}

	private static void addUserItems(ToolBar bar) {
		addFeatureButton(bar, new ToolBarEntry(USERS, Feature.USERS_TAB, IconKey.GlobalToolBarUsers,
				() -> appWindow.getEditorPanel()));

		// Roles is added with logoItem true, so its label goes through setItemText.
		addFeatureItem(bar, new ToolBarEntry(ROLES, Feature.ROLES_TAB, IconKey.GlobalToolBarRoles,
				() -> appWindow.getResultPanel()), true);
	}

	private static void addCompareItems(ToolBar bar) {
		addFeatureButton(bar, new ToolBarEntry(COMPARE, Feature.COMPARE_AND_SYNC, IconKey.GlobalToolBarDCS,
				() -> appWindow.getDataHub().openCompareAndSync()));
		addSeparator(bar);

		addFeatureButton(bar, new ToolBarEntry(SCHEMA, Feature.SCHEMA_EXPLORER, IconKey.GlobalToolBarSchema,
				() -> appWindow.getDataHub().openSchemaExplorer()));
		addSeparator(bar);

		addFeatureButton(bar, new ToolBarEntry(RESCHEMA, Feature.RESCHEMA, IconKey.GlobalToolBarReschema,
				() -> appWindow.openInCurrentTab(t3.task.feature.FeatureGate.RESCHEMA)));
	}

	private static void addSqlItems(ToolBar bar) {
		addFeatureButton(bar, new ToolBarEntry(SQL, Feature.SQL_QUERY, IconKey.GlobalToolBarSQL,
				() -> appWindow.runInCurrentTab(GLOBAL_TOOLBAR_ID)));
		addSeparator(bar);

		addFeatureButton(bar, new ToolBarEntry(AGGREGATE, Feature.AGGREGATION_EDITOR, IconKey.GlobalToolBarAggregation,
				() -> appWindow.openNamedTab(GLOBAL_TOOLBAR_ID)));
		addSeparator(bar);
	}

	private static void addCollectionItems(ToolBar bar) {
		addFeatureButton(bar, new ToolBarEntry(COLLECTION, Feature.COLLECTION_TAB,
				IconKey.GlobalToolBarCollection, () -> appWindow.openTabByName(GLOBAL_TOOLBAR_ID)));
		addSeparator(bar);

		addFeatureButton(bar, new ToolBarEntry(INTELLISHELL, Feature.INTELLISHELL,
				FeatureFlag.ROBO.isEnabled() ? IconKey.IntelliShell : IconKey.GlobalToolBarIntelliShell, () -> appWindow
						.openCodeInCurrentTab(GLOBAL_TOOLBAR_ID)));
		addSeparator(bar);
	}

	private static void addImportExportItems(ToolBar bar) {
		// Export and import have no feature attached, so addFeatureItem never filters them out;
		// only their icons depend on the ROBO flag.
		addFeatureItem(bar,
				new ToolBarEntry(EXPORT, null, FeatureFlag.ROBO
						.isEnabled() ? IconKey.RoboGlobalToolBarExport : IconKey.GlobalToolBarExport, () -> appWindow
						.getTreePanel().export()), true);
		addSeparator(bar);

		addFeatureItem(bar,
				new ToolBarEntry(IMPORT, null, FeatureFlag.ROBO
						.isEnabled() ? IconKey.RoboGlobalToolBarImport : IconKey.GlobalToolBarImport, () -> appWindow
						.importCollections(null)), true);
		addSeparator(bar);
	}

	/** General helpers */
	static ToolItem addItem(ToolBar bar, int style, String roboLabel, boolean logoItem) {
		ToolItem item = new ToolItem(bar, style);
		if (ToolBarSettings.showLabels) {
			if (logoItem) {
				setItemText(item, roboLabel);
			} else {
				item.setText(roboLabel);
			}
		}
		return item;
	}

	private static ToolItem addTextItem(ToolBar bar, int style, String roboLabel) {
		return addItem(bar, style, roboLabel, false);
	}

	// Item creation
	static ToolItem addConnectItem(ToolBar bar, Image image) {
		// The connect item is a drop-down whose selection is handled by TreeCallbacks. Its entry
		// has no feature and no action, so it is recorded only in itemFeatures. Its tooltip works,
		// but featureItems cannot find it.
		ToolItem item = addTextItem(bar, SWT.DROP_DOWN, CONNECT.getName());

		item.setImage(image);
		itemFeatures.put(item, new ToolBarEntry(CONNECT, null, IconKey.GlobalToolBarConnect, null));

		item.addSelectionListener(new TreeCallbacks(item));

		return item;
	}

	static void showRecentMenu(ToolItem item) {
		// A fresh popup menu is built on every call, so the list always reflects the current
		// recent connections; null entries are filtered out.
		Menu menu = new Menu(AppWindow.getShell(), SWT.POP_UP);

		List recentConnections = (List) appWindow.getMongoApp().getRecentConnections()
				.stream().filter(Objects::nonNull).collect(Collectors.toList());

		// With no recent connections, the menu holds a single disabled placeholder item.
		if (recentConnections.isEmpty()) {
			MenuItem noneItem = new AcceleratorWidget(menu, SWT.PUSH);
			noneItem.setText("No recent connections");
			noneItem.setEnabled(false);
		} else {
			for (app.utils.connman.ConnectionConfig connection : (List<app.utils.connman.ConnectionConfig>) recentConnections) {
				AcceleratorWidget menuItem = new AcceleratorWidget(menu, SWT.PUSH);
				menuItem.setText(connection.getDisplayName(true));

				// Connections without a color fall back to the default image; others get a 16×16
				// swatch of their color.
				Color color = connection.getColorSettings().toSwt();

				if (color == null) {
					menuItem.useDefaultImage();
				} else {
					Image colorImage = app.utils.gui.ImageUtils.createColorImage(color, 16, 16);

					menuItem.setImage(colorImage);
				}

				t3.utils.keybinding.ShortcutAction accelerator = connection.getShortcutAction();
				if (accelerator != null) {
					t3.utils.keybinding.ShortcutUtils.applyAccelerator(menuItem, accelerator);
				}

				menuItem.addSelectionListener(new RecentConnectionListener(connection));
			}
		}

		// Display the menu
		Rectangle bounds = item.getBounds();
		// The menu opens under the item, in toolbar coordinates converted to display coordinates.
		// For example, on Windows an item at x=120 with height 40 gives the point (120, 40).
		Point point = new Point(bounds.x, bounds.height + menuYOffset);
		Point location = toolBar.toDisplay(point);
		menu.setLocation(location.x, location.y);
		menu.setVisible(true);
	}

	private static ToolItem addFeatureItem(ToolBar bar, ToolBarEntry toolBarEntry, boolean logoItem) {
		// An entry with a feature the runtime disallows produces no item and returns null; an
		// entry with a null feature is always added.
		if (toolBarEntry.getAppFeature() != null && !app.utils.AppRuntime.canUseFeature(toolBarEntry.getAppFeature())) {
			return null;
		}
		ToolItem item = addItem(bar, SWT.PUSH, toolBarEntry.getTool().getName(), logoItem);

		item.setImage(loadIcon(toolBarEntry.getIcon()));
		itemFeatures.put(item, toolBarEntry);
		featureItems.put(toolBarEntry.getTool(), item);
		item.addSelectionListener(new ToolEntryListener(toolBarEntry));

		return item;
	}

	static ToolItem addFeatureButton(ToolBar bar, ToolBarEntry toolBarEntry) {
		return addFeatureItem(bar, toolBarEntry, false);
	}

	private static void addMigrationItem(ToolBar bar) {
		// Migration is skipped entirely when its feature is unavailable. Its drop-down item is
		// recorded in itemFeatures, for tooltips, but not in featureItems.
		if (!app.utils.AppRuntime.canUseFeature(Feature.SQL_MIGRATION)) {
			return;
		}

		ToolItem item = addTextItem(bar, SWT.DROP_DOWN, SQLMIGRATION.getName());

		item.setImage(loadIcon(IconKey.GlobalToolBarSQLMigration));

		itemFeatures.put(item, new ToolBarEntry(SQLMIGRATION, Feature.SQL_MIGRATION,
				IconKey.GlobalToolBarSQLMigration, null));

		item.addSelectionListener(new MigrationListener(item, bar));
	}

	static ToolItem addSeparator(ToolBar bar) {
		int itemCount = bar.getItemCount();

		// A separator is added only when the bar is non-empty and its last item is not already a
		// separator; otherwise the method returns null.
		if (itemCount != 0 && (bar.getItem(itemCount - 1).getStyle() & SWT.SEPARATOR) == 0) {
			return addSeparatorControl(bar);
		}

		return null;
	}

	static ToolItem addSeparatorControl(ToolBar bar) {
		ToolItem item = null;

		// Windows, and Linux with icons hidden, get an 8 px separator control; modern macOS gets 6
		// px. Other cases create nothing and return null. The icon menu is attached to the control
		// so right-clicking the separator also opens it.
		if (onWindows || (onLinux && ToolBarSettings.isIconsHidden())) {
			item = SwtUtils.createSeparatorItem(bar, 8, true);

			addIconMenu(item.getControl());
		} else if (onModernMac) {
			item = SwtUtils.createSeparatorItem(bar, 6, false);
			addIconMenu(item.getControl());
		}

		return item;
	}

	/**
	 * Does nothing on an empty bar. If the last item is not a separator, it adds one; otherwise it
	 * widens or narrows the existing one. For example, on Windows an 8 px separator from
	 * addSeparator is reset to 25 px.
	 */
	private static void addSpacer(ToolBar bar) {
		int itemCount = bar.getItemCount();

		if (itemCount == 0) {
			return;
		}

		ToolItem lastItem = bar.getItem(itemCount - 1);

		int separatorWidth = onModernMac ? 25 : GlobalToolBar.separatorWidth;

		if ((lastItem.getStyle() & SWT.SEPARATOR) == 0) {
			ToolItem item = SwtUtils.createSeparatorItem(bar, separatorWidth, !onModernMac);

			addIconMenu(item.getControl());

		} else if (lastItem.getWidth() != separatorWidth) {
			lastItem.setWidth(separatorWidth);
		}
	}

	private static void addIconMenu(Control control) {
		attachIconMenu(control, true, () -> {
		});
	}

	/**
	 * Does nothing for a null control or when the ROBO or enterprise flag is on. Each size choice
	 * calls setIconSize, which rebuilds the toolbar, before onSelectionChanged runs.
	 */
	public static void attachIconMenu(Control control, boolean toggleVisibility, Runnable onSelectionChanged) {
		if (control == null) {
			return;
		}

		if (FeatureFlag.ROBO.isEnabled() || FeatureFlag.ENTERPRISE_GLOBAL_TOOLBAR.isEnabled()) {
			return;
		}

		Menu menu = new Menu(control.getShell());

		MenuItem largeIconsFlag = new MenuItem(menu, SWT.CHECK);
		largeIconsFlag.setText("Show large icons");
		largeIconsFlag.addListener(SWT.Selection, e -> {
			setIconSize(LARGE_ICONS);
			onSelectionChanged.run();
		});

		MenuItem smallIconsFlag = new MenuItem(menu, SWT.CHECK);
		smallIconsFlag.setText("Show small icons");
		smallIconsFlag.addListener(SWT.Selection, e -> {
			setIconSize(SMALL_ICONS);
			onSelectionChanged.run();
		});

		MenuItem noIconsFlag = new MenuItem(menu, SWT.CHECK);
		noIconsFlag.setText("Don't show icons");
		noIconsFlag.addListener(SWT.Selection, e -> {
			setIconSize(NO_ICONS);
			onSelectionChanged.run();
		});

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem showLabelsFlag = new MenuItem(menu, SWT.CHECK);
		showLabelsFlag.setText("Show labels");
		showLabelsFlag.addListener(SWT.Selection, e -> {
			setShowLabels(showLabelsFlag.getSelection());
			onSelectionChanged.run();
		});

		// The hide entry is added only when toggleVisibility is requested; it shows the toggle
		// shortcut and calls toggleVisibility().
		if (toggleVisibility) {
			new MenuItem(menu, SWT.SEPARATOR);

			AcceleratorWidget hideToolbarFlag = new AcceleratorWidget(menu, SWT.NONE);
			hideToolbarFlag.setText("Hide global toolbar");

			hideToolbarFlag.setAccelerator(
					t3.utils.keybinding.ShortcutAction.MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR.getFirstAccelerator());
			hideToolbarFlag.addListener(SWT.Selection, e -> toggleVisibility());
		}

		// Check states are refreshed from ToolBarSettings on every right-click (button 3), so the
		// menu reflects changes made elsewhere. Show labels is disabled while icons are hidden,
		// and no-icons is disabled while blocked.
		control.addListener(SWT.MouseUp, e -> {
			if (e.button == 3) {
				largeIconsFlag.setSelection(ToolBarSettings.iconSize == LARGE_ICONS);
				smallIconsFlag.setSelection(ToolBarSettings.iconSize == SMALL_ICONS);
				noIconsFlag.setSelection(ToolBarSettings.iconSize == NO_ICONS);
				showLabelsFlag.setSelection(ToolBarSettings.showLabels);
				showLabelsFlag.setEnabled(!ToolBarSettings.isIconsHidden());
				noIconsFlag.setEnabled(!ToolBarSettings.isNoIconsBlocked());
				menu.setVisible(true);
			}
		});
	}

	public static Image loadIcon(IconKey iconKey) {
		// With icons hidden, items get a null image. Otherwise the first existing path for the key
		// at the current size is resolved and loaded.
		if (ToolBarSettings.isIconsHidden()) {
			return null;
		}

		return IconRegistry.load(IconResolver.resolve(
				IconRegistry.pathsFor(iconKey),
				ToolBarSettings.iconSize.getSize(),
				(Predicate<String>) app.utils.gui.ImageUtils::exists));
	}

	public static void resetHeightHint(ToolBar bar) {
		setHeightHint(bar, ToolBarSettings.getHeightHint());
	}

	/**
	 * The hint is applied only if the parent's layout data is GridData; the shell and window
	 * layouts are redone either way.
	 */
	private static void setHeightHint(ToolBar bar, int hint) {
		Object data = bar.getParent().getLayoutData();

		if (data instanceof GridData) {
			((GridData) data).heightHint = hint;
		}

		bar.getParent().redraw();
		AppWindow.getShell().layout(true, true);
		appWindow.rebuildLayout();
	}

	private static void applyVisibility(boolean collapsed) {
		// Shell bounds are captured before the visibility change and restored afterwards, except
		// in full screen, so the window keeps its size and position.
		saveVisibility(collapsed);
		handleMacVisibility(collapsed);
		Rectangle bounds = AppWindow.getShell().getFullScreen() ? null : AppWindow.getShell().getBounds();
		toolBar.setVisible(collapsed);

		if (bounds != null) {
			AppWindow.getShell().setBounds(bounds);
		}

		// When the argument is true the hint is -1, the layout default. Otherwise it is a scaled 5
		// px (0 on Mac); at 200% scaling that is 10 px.
		setHeightHint(toolBar, (collapsed) ? -1 : SwtUtils.scaleX(onMac ? 0 : 5));

		if (appWindow.getNavigator() != null) {
			appWindow.getNavigator().refresh();
		}
	}

	/**
	 * Applies only to the native toolbar on older macOS. Hiding disposes the items and detaches
	 * the view; showing after a detach restores the view and repopulates.
	 */
	private static void handleMacVisibility(boolean collapsed) {
		boolean isNativeView = onMac && !onModernMac;

		if (!collapsed && isNativeView) {
			disposeItems(toolBar);
			viewDetached = true;

			swapNativeView(false);
		} else if (collapsed && viewDetached) {
			swapNativeView(true);
			populate(toolBar);
		}
	}

	public static boolean isToolBarVisible() {
		// A null or disposed toolbar counts as not visible.
		if (toolBar == null || toolBar.isDisposed()) {
			return false;
		}

		return toolBar.isVisible();
	}

	public static void toggleVisibility() {
		if (toolBar == null || toolBar.isDisposed()) {
			return;
		}

		// Redraw is suspended during the toggle everywhere except on Windows; it is re-enabled
		// afterwards on all platforms.
		if (!onWindows) {
			toolBar.setRedraw(false);
		}

		applyVisibility(!toolBar.isVisible());
		toolBar.setRedraw(true);

		// Let the user know how to restore it
		if (!toolBar.isVisible()) {
			t3.utils.gui.dialogs.notifications.Messages.presenter.show(AppWindow.getShell(), t3.utils.gui.dialogs.notifications.MessageType.INFO,
					"The global toolbar has been hidden and can be re-enabled through the View menu, or using the shortcut "
							+ t3.utils.keybinding.ShortcutAction.MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR.formatFirstKeyCombination());
		}
	}

	private static void saveVisibility(boolean collapsed) {
		// The stored flag is the negation of the argument; loadSettings negates it again, so the
		// saved value round-trips unchanged.
		AppSettings.instance().prefs().setFlag("AppWindow.shell.", !collapsed); // NON-NLS
	}

	private static boolean loadSettings() {
		// ROBO and enterprise modes force tiny icons and report true without reading stored
		// preferences.
		if (FeatureFlag.ROBO.isEnabled() || FeatureFlag.ENTERPRISE_GLOBAL_TOOLBAR.isEnabled()) {
			ToolBarSettings.applyIconSize(TINY_ICONS, true);

			return true;
		}

		ToolBarSettings.storeIconSize(IconSize.loadSizeIgnoring_16px(
				AppSettings.instance().getSavedIconSize()));
		ToolBarSettings.setShowLabels(AppSettings.instance().getSavedShowLabels());

		return !AppSettings.instance().prefs().getFlag("AppWindow.shell.", false);
	}

	public static void reloadSettings() {
		// Re-reads the icon size and labels only; the visibility result is discarded and no
		// rebuild is triggered.
		loadSettings();
	}

	private static void swapNativeView(boolean restore) {
		// Acts only on a usable toolbar on older macOS.
		boolean doSwap = SwtUtils.isUsable(toolBar) && onMac
				&& !onModernMac;

		if (!doSwap) {
			return;
		}
		try {
			// Detaching saves the toolbar's value of Control's private view field, then writes the
			// container's view into it. Restoring writes the saved value back and clears it.
			// Exceptions are swallowed, leaving the field as it was at the point of failure.
			if (!restore) {
				Field viewField = (Field) Control.class.getDeclaredField("view");
				viewField.setAccessible(true);
				savedView = viewField.get(toolBar);
				Object newView = viewField.get(container);
				FieldUtils.writeField(toolBar, "view", newView);
			} else {
				if (savedView != null) {
					FieldUtils.writeField(toolBar, "view", savedView);
					savedView = null;
				}
			}
		} catch (Exception ignore) {
		}
	}

	static void showTooltip(MouseEvent event) {
		// Any previous tooltip is disposed first, so at most one is shown.
		hideTooltip();

		// No tooltip is shown when the pointer is not over an item, or when the item has no
		// recorded entry.
		ToolItem item = toolBar.getItem(new Point(event.x, event.y));

		if (item != null) {
			String text = tooltipText(item);
			if (text != null) {
				tooltip = new OwnerPanel(toolBar.toDisplay(event.x, event.y),
						toolBar.getShell(), text, !item.isEnabled());
			}
		}
	}

	/**
	 * Items missing from itemFeatures, such as separators, yield null. A disabled item's text is
	 * extended with the minimum edition that enables its feature.
	 */
	static private String tooltipText(ToolItem item) {
		if (itemFeatures.get(item) != null) {
			ToolId action = itemFeatures.get(item).getTool();
			Feature feature = itemFeatures.get(item).getAppFeature();

			return action.getToolTipText() + (item.isEnabled() ? ""
					: ".\n\nThis tool is available from Acme DataDesk " + feature.minimumEnablingEdition().displayString()
							+ '.');
		}

		return null;
	}

	public static void hideTooltip() {
		if (tooltip != null) {
			tooltip.dispose();
		}
	}

	/**
	 * Each setter stores the new value and rebuilds the toolbar immediately.
	 */
	public static void setIconSize(IconSize size) {
		ToolBarSettings.storeIconSize(size);
		rebuild();
	}

	public static IconSize getIconSize() {
		return ToolBarSettings.iconSize;
	}

	public static void setShowLabels(boolean show) {
		ToolBarSettings.setShowLabels(show);
		rebuild();
	}

	public static boolean isLabelShown() {
		return ToolBarSettings.isLabelsShown();
	}

	/** Every open users tab of the database shows the added or changed user. */
	public void userChanged(DatabaseRef ref, t3.utils.query.role.DbUser user) {
		usersTabsOf(ref).forEach(tab -> tab.replaceUser(user.getName(), user));
	}

	/** Every open users tab of the database shows the user under its new name. */
	public void userRenamed(DatabaseRef ref, String oldName, t3.utils.query.role.DbUser user) {
		usersTabsOf(ref).forEach(tab -> tab.replaceUser(oldName, user));
	}

	/** Every open users tab of the database stops listing the dropped users. */
	public void usersDropped(DatabaseRef ref, java.util.List<String> userNames) {
		usersTabsOf(ref).forEach(tab -> tab.removeUsers(userNames));
	}

	/**
	 * Returns an empty list when no window instance exists. Otherwise it keeps users tabs that are
	 * not disposed and whose connection and database match the reference. toList() yields an
	 * unmodifiable list.
	 */
	private static java.util.List<t3.eldanex.gui.users.UsersTab> usersTabsOf(DatabaseRef ref) {
		AppWindow window = AppWindow.getInstance();
		if (window == null) {
			return java.util.List.of();
		}
		return window.streamTabs()
				.filter(t3.eldanex.gui.users.UsersTab.class::isInstance)
				.map(t3.eldanex.gui.users.UsersTab.class::cast)
				.filter(tab -> !tab.isDisposed() && ref.matches(tab.getConnection(), tab.getDatabase()))
				.toList();
	}

}
