/*
 * Static helpers for shells of the main application, covering placement and main menu state.
 * bringToFront, center and centerRelativeTo return at once for a null or disposed shell. center
 * moves a shell only when it sticks out of its monitor's client area, and centerRelativeTo centres
 * any other shell over the main shell; both end by bringing the shell to the front. Each
 * configureFor method builds a MenuState from layered presets (plain tab, task tab, collection
 * tools, query editor), sets a few extra flags and passes it to configure, which refreshes the
 * shell in the dialog registry before applying the state to its main menu.
 */
package app.eldanex.gui;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Window chores of the main window: bringing a shell to the front, keeping it on screen, and switching the
 * shell's main menu to the state that fits the kind of view being shown.
 */
public final class WindowHelper {

    private WindowHelper() {
    }

    // region window placement

    /** Restores the shell if minimised, shows it and makes it the active window. */
    public static void bringToFront(AppWindow appWindow, Shell shell) {
        if (shell == null || shell.isDisposed()) {
            return;
        }
        // Restoring a minimised shell first means it comes back before it is made visible and
        // forced active.
        if (shell.getMinimized()) {
            shell.setMinimized(false);
        }
        shell.setVisible(true);
        shell.forceActive();
    }

    /**
     * Centres the shell on its monitor when it does not lie wholly on that monitor (e.g. it was left on a
     * screen that is gone), then brings it to the front.
     */
    public static void center(AppWindow appWindow, Shell shell) {
        if (shell == null || shell.isDisposed()) {
            return;
        }
        // Falls back to the display's primary monitor when the shell reports none.
        Monitor monitor = shell.getMonitor() != null ? shell.getMonitor() : shell.getDisplay().getPrimaryMonitor();
        Rectangle area = monitor.getClientArea();
        Rectangle bounds = shell.getBounds();
        // Tests the top-left and bottom-right pixels (hence the -1). For example, a client area of
        // 0,0 1920x1040 and bounds of 1800,100 300x400 put the corner at 2099,499, which is
        // outside the area, so the shell is recentred.
        if (!area.contains(bounds.x, bounds.y) || !area.contains(bounds.x + bounds.width - 1, bounds.y + bounds.height - 1)) {
            centerIn(shell, area);
        }
        bringToFront(appWindow, shell);
    }

    /**
     * Centres the shell over the main window when it is another shell (a detached view or dialog); the main
     * window itself is only kept on screen ({@link #center}).
     */
    public static void centerRelativeTo(AppWindow appWindow, Shell shell) {
        Shell mainShell = AppWindow.getShell();
        if (shell == null || shell.isDisposed()) {
            return;
        }
        // With no live main shell, or when the shell is the main window itself, there is nothing
        // to centre over, so the shell is only kept on its monitor.
        if (mainShell == null || mainShell.isDisposed() || mainShell == shell) {
            center(appWindow, shell);
            return;
        }
        // Unlike center, this always repositions the shell, even when it is already fully on
        // screen.
        centerIn(shell, mainShell.getBounds());
        bringToFront(appWindow, shell);
    }

    private static void centerIn(Shell shell, Rectangle area) {
        Rectangle bounds = shell.getBounds();
        // The shell is shrunk to at most the area's size so the offsets are never negative. For
        // example, an area of 100,50 800x600 and a 400x900 shell give a height of 600 and bounds
        // of 300,50 400x600.
        int width = Math.min(bounds.width, area.width);
        int height = Math.min(bounds.height, area.height);
        shell.setBounds(area.x + (area.width - width) / 2, area.y + (area.height - height) / 2, width, height);
    }

    // endregion

    // region main menu state per kind of view

    /** Refreshes the shell's menus and applies the state; nothing when the shell has no main menu. */
    private static void configure(AppWindow appWindow, Shell shell, MenuState state) {
        // The registry is updated for this shell even when it turns out to have no main menu; only
        // the result of getDialog decides whether the state is applied.
        ShellDialogRegistry registry = appWindow.getConnectionDialogs();
        registry.updateDialog(shell, true);
        MainMenu mainMenu = registry.getDialog(shell);
        if (mainMenu != null) {
            mainMenu.applyMenuState(state);
        }
    }

    /** A state for views that belong to a collection: its tools can be opened from the menus. */
    private static MenuState collectionToolsState() {
        // Each preset starts from a new MenuState, so every flag not set here keeps MenuState's
        // default.
        MenuState state = new MenuState();
        state.openCollectionTabEnabled = true;
        state.aggregationEnabled = true;
        state.intelliShellEnabled = true;
        state.mapReduceEnabled = true;
        state.visualQueryBuilderEnabled = true;
        state.aiHelperEnabled = true;
        return state;
    }

    /** A state for tabs with no menu actions of their own beyond the tab actions. */
    private static MenuState plainTabState() {
        MenuState state = new MenuState();
        state.tabActionsEnabled = true;
        return state;
    }

    /** A state for tabs that edit a task (saved and loaded from the task menu). */
    private static MenuState taskTabState() {
        // Builds on plainTabState, so task tabs also get the tab actions.
        MenuState state = plainTabState();
        state.taskEditorActive = true;
        return state;
    }

    /** A query editor on a collection with results: query load/save, editor and result actions. */
    private static MenuState queryEditorState() {
        // Builds on collectionToolsState, so query editors also get every collection tool enabled.
        MenuState state = collectionToolsState();
        state.tabActionsEnabled = true;
        state.editorActive = true;
        state.resultActionsEnabled = true;
        state.queryEditorActive = true;
        return state;
    }

    /**
     * Overview, collection viewer, task monitor, users, tool view and web tabs all receive the
     * same plainTabState.
     */
    public static void configureForOverviewTab(AppWindow appWindow, Shell shell) {
        configure(appWindow, shell, plainTabState());
    }

    public static void configureForCollectionViewer(AppWindow appWindow, Shell shell) {
        configure(appWindow, shell, plainTabState());
    }

    /**
     * Collection, query and aggregation tabs receive the same full query-editor state.
     */
    public static void configureForCollectionTab(AppWindow appWindow, Shell shell) {
        configure(appWindow, shell, queryEditorState());
    }

    public static void configureForQueryTab(AppWindow appWindow, Shell shell) {
        configure(appWindow, shell, queryEditorState());
    }

    public static void configureForAggregationTab(AppWindow appWindow, Shell shell) {
        configure(appWindow, shell, queryEditorState());
    }

    /**
     * The SQL tab is a query editor that also enables the SQL actions and marks a file editor as
     * active.
     */
    public static void configureForSqlTab(AppWindow appWindow, Shell shell) {
        MenuState state = queryEditorState();
        state.sqlEnabled = true;
        state.fileEditorActive = true;
        configure(appWindow, shell, state);
    }

    /**
     * Schema tabs are task tabs that also enable result actions, which sets them apart from the
     * import/export, comparison, migration and masking tabs.
     */
    public static void configureForSchemaTab(AppWindow appWindow, Shell shell) {
        MenuState state = taskTabState();
        state.resultActionsEnabled = true;
        configure(appWindow, shell, state);
    }

    /**
     * Compare results get result actions but, unlike schema tabs, are not marked as a task editor.
     */
    public static void configureForCompareResults(AppWindow appWindow, Shell shell) {
        MenuState state = plainTabState();
        state.resultActionsEnabled = true;
        configure(appWindow, shell, state);
    }

    public static void configureForImportExportTab(AppWindow appWindow, Shell shell) {
        configure(appWindow, shell, taskTabState());
    }

    public static void configureForComparisonTab(AppWindow appWindow, Shell shell) {
        configure(appWindow, shell, taskTabState());
    }

    public static void configureForMigrationTab(AppWindow appWindow, Shell shell) {
        configure(appWindow, shell, taskTabState());
    }

    public static void configureForDataMaskingTab(AppWindow appWindow, Shell shell) {
        configure(appWindow, shell, taskTabState());
    }

    public static void configureForTaskMonitorTab(AppWindow appWindow, Shell shell) {
        configure(appWindow, shell, plainTabState());
    }

    public static void configureForUsersTab(AppWindow appWindow, Shell shell) {
        configure(appWindow, shell, plainTabState());
    }

    public static void configureForToolView(AppWindow appWindow, Shell shell) {
        configure(appWindow, shell, plainTabState());
    }

    public static void configureForWebTab(AppWindow appWindow, Shell shell) {
        configure(appWindow, shell, plainTabState());
    }

    /** The connection tree has the focus: the selected collection's tools, and saved queries/scripts can be loaded. */
    public static void configureForTreeSection(AppWindow appWindow, Shell shell) {
        MenuState state = collectionToolsState();
        state.queryLoadable = true;
        state.scriptLoadable = true;
        configure(appWindow, shell, state);
    }

    /** The sidebar's action section has the focus: the selected collection's tools. */
    public static void configureForActionSection(AppWindow appWindow, Shell shell) {
        // Has the same collection tools as the tree section, but without allowing saved queries or
        // scripts to be loaded.
        configure(appWindow, shell, collectionToolsState());
    }

    // endregion
}
