/*
 * Keeps a map from each window shell to its MainMenu and updates that menu as the window's state
 * or active view changes. Callers first register a shell with register(). Lookups through
 * getDialog() then feed updateDialog(), updateActiveDialog() and the menu-state helpers, each of
 * which does nothing when a shell has no menu. buildActions() returns a per-shell table that maps
 * a view class to a Runnable configuring the window for that view; the class also opens the
 * settings and about dialogs for a parent shell.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.bookmark.BookmarkTab;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTab;
import t3.utils.viewactions.TreeSectionBuilder;
import t3.eldanex.gui.CollectionViewer;
import t3.eldanex.gui.quickstart.WebTab;
import t3.migration.view.MigrationTab;
import app.utils.AppRuntime;
import t3.utils.gui.settings.SettingsDialog;
import t3.utils.info.InfoTab;
import t3.utils.swt.SwtUtils;

final class ShellDialogRegistry {
    private final AppWindow appWindow;
    /**
     * Values are MainMenu instances; only register() adds entries and this class removes none.
     */
    private final HashMap shellDialogs = new HashMap();

    ShellDialogRegistry(AppWindow appWindow) {
        this.appWindow = appWindow;
    }

    /**
     * A null or disposed shell, or a null menu, is ignored; registering the same shell again
     * replaces its earlier menu.
     */
    void register(Shell shell, MainMenu dialog) {
        if (SwtUtils.isNullOrDisposed(shell)) {
            return;
        }
        if (dialog == null) {
            return;
        }
        this.shellDialogs.put(shell, dialog);
    }

    MainMenu getDialog(Shell shell) {
        // A disposed shell yields null even if a menu was registered for it, so callers never act
        // on a dead window's menu.
        if (SwtUtils.isNullOrDisposed(shell)) {
            return null;
        }
        return (MainMenu) this.shellDialogs.get(shell);
    }

    Collection getAllDialogs() {
        // Returns a copy, so later registrations do not change what the caller holds.
        return new ArrayList(this.shellDialogs.values());
    }

    void updateActiveDialog(boolean hasLoadedDocument, boolean hasDocuments) {
        // Uses the shell AppWindow reports as current rather than one passed in; hasLoadedDocument
        // drives both the query state and the load menu.
        MainMenu fileFrameMenu = getDialog(AppWindow.getShell());
        if (fileFrameMenu != null) {
            fileFrameMenu.setLoadQueryState(hasLoadedDocument, hasDocuments);
            fileFrameMenu.setLoadMenuEnabled(hasLoadedDocument);
        }
    }

    Map buildActions(Shell shell) {
        // A new map is built on each call and every Runnable captures this shell; nothing runs
        // until the caller invokes one. UsersTab and RolesTab share the users configuration, while
        // IntelliShellTab, BookmarkTab and InfoTab only refresh this shell's menus.
        Map actions = new HashMap();
        actions.put(OverviewTab.class, (Runnable) () -> WindowHelper.configureForOverviewTab(this.appWindow, shell));
        actions.put(CollectionViewer.class, (Runnable) () -> WindowHelper.configureForCollectionViewer(this.appWindow, shell));
        actions.put(CollectionTab.class, (Runnable) () -> WindowHelper.configureForCollectionTab(this.appWindow, shell));
        actions.put(t3.eldanex.gui.taskmonitor.TaskMonitorView.class, (Runnable) () -> WindowHelper.configureForTaskMonitorTab(this.appWindow, shell));
        actions.put(t3.eldanex.gui.aggregation.AggregationTab.class, (Runnable) () -> WindowHelper.configureForAggregationTab(this.appWindow, shell));
        actions.put(t3.eldanex.gui.schema.SchemaTab.class, (Runnable) () -> WindowHelper.configureForSchemaTab(this.appWindow, shell));
        actions.put(t3.eldanex.gui.sqltab.SqlTab.class, (Runnable) () -> WindowHelper.configureForSqlTab(this.appWindow, shell));
        actions.put(t3.eldanex.gui.query.QueryTab.class, (Runnable) () -> WindowHelper.configureForQueryTab(this.appWindow, shell));
        actions.put(t3.eldanex.gui.users.UsersTab.class, (Runnable) () -> WindowHelper.configureForUsersTab(this.appWindow, shell));
        actions.put(t3.eldanex.gui.users.RolesTab.class, (Runnable) () -> WindowHelper.configureForUsersTab(this.appWindow, shell));
        actions.put(t3.utils.export.tabs.ExportImportTab.class, (Runnable) () -> WindowHelper.configureForImportExportTab(this.appWindow, shell));
        actions.put(app.compare.ui.ComparisonTabView.class, (Runnable) () -> WindowHelper.configureForComparisonTab(this.appWindow, shell));
        actions.put(app.compare.ui.CompareResultsView.class, (Runnable) () -> WindowHelper.configureForCompareResults(this.appWindow, shell));
        actions.put(t3.tools.view.ToolView.class, (Runnable) () -> WindowHelper.configureForToolView(this.appWindow, shell));
        actions.put(t3.eldanex.gui.intellishell.IntelliShellTab.class, (Runnable) () -> refreshDialog(shell));
        actions.put(WebTab.class, (Runnable) () -> WindowHelper.configureForWebTab(this.appWindow, shell));
        actions.put(MigrationTab.class, (Runnable) () -> WindowHelper.configureForMigrationTab(this.appWindow, shell));
        actions.put(TreeSectionBuilder.class, (Runnable) () -> WindowHelper.configureForTreeSection(this.appWindow, shell));
        actions.put(DataMaskingTab.class, (Runnable) () -> WindowHelper.configureForDataMaskingTab(this.appWindow, shell));
        actions.put(t3.eldanex.gui.sidebar.SidebarSection.class, (Runnable) () -> WindowHelper.configureForActionSection(this.appWindow, shell));
        actions.put(BookmarkTab.class, (Runnable) () -> attachDefaultListener(shell));
        actions.put(InfoTab.class, (Runnable) () -> applyDefaultMenuState(shell));
        return actions;
    }

    void updateDialog(Shell shell, boolean callback) {
        MainMenu fileFrameMenu = getDialog(shell);
        if (fileFrameMenu == null) {
            return;
        }
        // Example: callback true with a single tab gives updateMenus(true, false); the update menu
        // is added only when callback is true and the window has several tabs.
        boolean addUpdateMenu = callback && this.appWindow.hasMultipleTabs();
        fileFrameMenu.getShortcutMenus().updateMenus(callback, addUpdateMenu);
    }

    void showSettingsDialog(Shell parent) {
        new SettingsDialog(parent, AppRuntime.getAppManifest().getPreferences()).open();
    }

    /**
     * Help &gt; About (and the macOS application menu): the product name and version.
     */
    void showAbout(Shell parent) {
        t3.utils.gui.dialogs.MessageDialogs.showInfoMessage(parent, "About " + AppRuntime.getDisplayName(),
                AppRuntime.getDisplayName() + "\nVersion " + AppRuntime.getAppManifest().getVersion());
    }

    boolean isActiveShell(Shell shell) {
        // Reference comparison, true only for the exact shell instance AppWindow currently
        // returns.
        return shell == AppWindow.getShell();
    }

    private void refreshDialog(Shell shell) {
        updateDialog(shell, true);
    }

    void attachDefaultListener(Shell shell) {
        // Menus are refreshed first and a fresh MenuState is applied afterwards, so it is the last
        // change made; an unregistered shell stops after the refresh, which itself does nothing.
        updateDialog(shell, true);
        MainMenu fileFrameMenu = getDialog(shell);
        if (fileFrameMenu == null) {
            return;
        }
        fileFrameMenu.applyMenuState(new MenuState());
    }

    private void applyDefaultMenuState(Shell shell) {
        // Same steps as attachDefaultListener, kept private for the InfoTab action.
        updateDialog(shell, true);
        MainMenu fileFrameMenu = getDialog(shell);
        if (fileFrameMenu == null) {
            return;
        }
        fileFrameMenu.applyMenuState(new MenuState());
    }
}
