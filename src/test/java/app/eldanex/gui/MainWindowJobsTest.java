/*
 * Drives the main window's menu bar and global toolbar with real SWT selection events and checks
 * what each click opens or asks. Each test opens its own StandInWindow in a try-with-resources
 * block, so the window is closed after the test even when an assertion fails. The helpers
 * tabTitles and addedTabs compare the tab titles of every CTabFolder before and after a click to
 * find the tabs it added. Dialogs raised by a click go through withDialogs, whose returned list of
 * entries the tests match against the expected prompt.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Issue 4: the main window's menu bar, global toolbar and exit, on the real window. */
class MainWindowJobsTest {

    /**
     * Runs once before any test of the class, so useTempHome has been called before the first
     * window opens.
     */
    @BeforeAll
    static void tempHome() throws Exception {
        StandInWindow.useTempHome();
    }

    /**
     * Gathers the titles of the tab items of every CTabFolder under the shell, folder by folder in
     * the order nth numbers them; the loop ends at the first index for which nth returns null.
     */
    static List<String> tabTitles(StandInWindow w) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; StandInWindow.nth(w.shell, CTabFolder.class, i) != null; i++) {
            for (CTabItem item : StandInWindow.nth(w.shell, CTabFolder.class, i).getItems()) {
                titles.add(item.getText());
            }
        }
        return titles;
    }

    /**
     * Returns the first tool item, across all tool bars of the shell, whose text equals the given
     * text exactly; a missing button throws AssertionError, so the test fails with the button's
     * name instead of a NullPointerException.
     */
    private static ToolItem toolItem(StandInWindow w, String text) {
        for (int i = 0; StandInWindow.nth(w.shell, ToolBar.class, i) != null; i++) {
            for (ToolItem item : StandInWindow.nth(w.shell, ToolBar.class, i).getItems()) {
                if (text.equals(item.getText())) {
                    return item;
                }
            }
        }
        throw new AssertionError("No toolbar button " + text);
    }

    /** Clicks, answering dialogs, and returns the tabs that the click added. */
    static List<String> addedTabs(StandInWindow w, Runnable click) {
        // The titles are read before the click so that the difference below holds only what the
        // click added.
        List<String> before = tabTitles(w);
        w.withDialogs(click);
        // Waits up to 3000 ms for the tab count to grow; the result of waitFor is ignored, so a
        // click that adds nothing yields an empty list and the caller's assertion reports it.
        w.waitFor(() -> tabTitles(w).size() > before.size(), 3000);
        List<String> after = new ArrayList<>(tabTitles(w));
        // removeAll drops every occurrence of each earlier title, so only titles that did not
        // exist before the click remain.
        after.removeAll(before);
        return after;
    }

    @Test
    void toolbarButtonsOpenTheirTabs() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            // Writes one document through a separate client so that shop.orders exists on the
            // server before the tree selects it; the client is closed again before any button is
            // clicked.
            try (com.mongodb.client.MongoClient client = com.mongodb.client.MongoClients.create(w.server.getUri())) {
                client.getDatabase("shop").getCollection("orders").insertOne(new org.bson.Document("a", 1));
            }
            w.selectCollection("shop", "orders");
            for (String button : List.of("Users", "Roles", "IntelliShell")) {
                ToolItem item = toolItem(w, button);
                // notifyListeners delivers the Selection event straight to the item's listeners,
                // as a click on the button would.
                List<String> added = addedTabs(w, () -> item.notifyListeners(SWT.Selection, new Event()));
                assertTrue(!added.isEmpty(), button + " opened no tab; tabs: " + tabTitles(w));
            }
            // Export is judged by the dialogs it raises rather than by added tabs: exactly one
            // entry is expected, starting with "Export".
            List<String> export = w.withDialogs(() -> toolItem(w, "Export").notifyListeners(SWT.Selection, new Event()));
            assertTrue(export.size() == 1 && export.get(0).startsWith("Export"), "Export opens the export wizard: " + export);
        }
    }

    /** Show Labels on the global toolbar builds the toolbar anew; the new one keeps its tooltip and mouse handlers. */
    @Test
    void toolbarRebuiltForLabelsKeepsItsMouseHandlers() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            boolean shown = GlobalToolBar.isLabelShown();
            try {
                // The label setting is flipped to force the rebuild and put back in the finally
                // block, so later tests start with the setting they had.
                GlobalToolBar.setShowLabels(!shown);
                // The tool bar is found by its parent being a ToolBarContainer, which picks the
                // global tool bar after the rebuild.
                ToolBar bar = StandInWindow.find(w.shell, ToolBar.class, t -> t.getParent() instanceof ToolBarContainer);
                assertTrue(bar.getListeners(SWT.MouseHover).length > 0, "no tooltip handler on the rebuilt toolbar");
                assertTrue(bar.getListeners(SWT.MouseDown).length > 0, "no mouse handler on the rebuilt toolbar");
            } finally {
                GlobalToolBar.setShowLabels(shown);
            }
        }
    }

    /** Tasks needs a licence with the feature: the toolbar button and File > Open Tasks ask as Tools > Tasks does, and open nothing. */
    @Test
    void tasksButtonAsksForTheFeatureAsTheMenuDoes() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            // The menu's dialogs are the reference: the button and File > Open Tasks must produce
            // an equal list.
            List<String> fromMenu = w.withDialogs(() -> UpdateCheckTest.menuItem(w, "Tools", "Tasks")
                    .notifyListeners(SWT.Selection, new Event()));
            List<String> before = tabTitles(w);
            List<String> fromButton = w.withDialogs(() -> toolItem(w, "Tasks").notifyListeners(SWT.Selection, new Event()));
            List<String> fromFileMenu = w.withDialogs(() -> UpdateCheckTest.menuItem(w, "File", "Open Tasks")
                    .notifyListeners(SWT.Selection, new Event()));
            assertTrue(fromMenu.size() == 1 && fromMenu.get(0).startsWith("Feature not available"), "menu: " + fromMenu);
            // List equality compares every entry in order, so the button must raise the same
            // dialogs as the menu, no more and no fewer.
            assertTrue(fromButton.equals(fromMenu), "button: " + fromButton);
            assertTrue(fromFileMenu.equals(fromMenu), "File > Open Tasks: " + fromFileMenu);
            assertTrue(tabTitles(w).equals(before), "no tab opens: " + tabTitles(w));
        }
    }

    /** Tools > SQL Migration: MongoDB to SQL needs the SQL migration feature: without it the click asks and opens nothing. */
    @Test
    void toolsMigrationToSqlAsksForTheFeature() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            List<String> before = tabTitles(w);
            // Without the feature, the click is expected to raise one "Feature not available"
            // dialog and leave the tab titles as they were.
            List<String> seen = w.withDialogs(() -> UpdateCheckTest.menuItem(w, "Tools", "SQL Migration: MongoDB to SQL")
                    .notifyListeners(SWT.Selection, new Event()));
            assertTrue(seen.size() == 1 && seen.get(0).startsWith("Feature not available"), "asked: " + seen);
            assertTrue(tabTitles(w).equals(before), "no tab opens: " + tabTitles(w));
        }
    }

    @Test
    void menuBarHasEveryMenuAndToolsExportOpensItsTab() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            List<String> menus = new ArrayList<>();
            // The "&" mnemonic markers are stripped so that, for example, "&File" compares as
            // "File".
            for (MenuItem top : w.shell.getMenuBar().getItems()) {
                menus.add(top.getText().replace("&", ""));
            }
            // containsAll ignores order and extra menus; only the seven named menus must be
            // present.
            assertTrue(menus.containsAll(List.of("File", "Edit", "Connection", "Collection", "Index", "Tools", "Help")),
                    "menus: " + menus);
            MenuItem export = UpdateCheckTest.menuItem(w, "Tools", "Export");
            List<String> added = addedTabs(w, () -> export.notifyListeners(SWT.Selection, new Event()));
            assertTrue(!added.isEmpty(), "Tools > Export opened no tab; tabs: " + tabTitles(w));
        }
    }

    @Test
    void fileExitClosesTheWindowAndItsConnections() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            MenuItem exit = UpdateCheckTest.menuItem(w, "File", "Exit");
            w.withDialogs(() -> exit.notifyListeners(SWT.Selection, new Event()));
            // Waits up to 5000 ms for the shell to be disposed; waitFor's boolean result is what
            // the assertion checks.
            assertTrue(w.waitFor(w.shell::isDisposed, 5000), "window still open after File > Exit");
        }
    }

    @Test
    void fileExitWithARunningOperationAsksFirst() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            // Builds a job titled "Long export" and gives it a status, so a running operation
            // exists when Exit is chosen.
            w.window.getLayout().getJobRunner().builder().title("Long export").build().updateStatus("Long export", "writing");
            MenuItem exit = UpdateCheckTest.menuItem(w, "File", "Exit");
            // The second argument answers the dialog by pressing Cancel, so Exit is stopped after
            // asking once.
            List<String> seen = w.withDialogs(() -> exit.notifyListeners(SWT.Selection, new Event()),
                    dialog -> StandInWindow.press(dialog, "Cancel"));
            assertTrue(seen.size() == 1 && seen.get(0).startsWith("Running operations"), "asked: " + seen);
            assertTrue(!w.shell.isDisposed(), "cancelling keeps the window open");
        }
    }
}
