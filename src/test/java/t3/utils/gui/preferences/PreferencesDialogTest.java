/*
 * Drives the Preferences dialog of a StandInWindow and checks three behaviours. An open mode
 * chosen on the Appearance page is saved and read back after a new window and a reset settings
 * singleton. The search field filters the page tree, and clearing it restores the tree. The AI
 * helper toolbar button opens the dialog with its page selected. Tree items are found by text, and
 * pages are switched by firing the tree's Selection and Expand events by hand. Every handler ends
 * with OK or Cancel so the dialog closes.
 */
package t3.utils.gui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import t3.utils.settings.AppSettings;
import t3.utils.settings.CollectionOpenMode;

/** Issue 26, job 1: a preference changed in Edit > Preferences is saved and read back after a restart. */
class PreferencesDialogTest {

    @BeforeAll
    static void tempHome() throws Exception {
        StandInWindow.useTempHome();
    }

    private static MenuItem editPreferences(StandInWindow w) {
        return w.menuItem("Edit", "Preferences");
    }

    /**
     * Matches exact text and fails with an AssertionError instead of returning null, so a renamed
     * page gives a clear message.
     */
    private static TreeItem item(TreeItem[] items, String text) {
        for (TreeItem item : items) {
            if (item.getText().equals(text)) {
                return item;
            }
        }
        throw new AssertionError("No tree item " + text);
    }

    /** Opens the Appearance page as a user does: expands "Appearance & Behavior" and clicks "Appearance". */
    private static Combo openModeCombo(StandInWindow w, Shell dialog) {
        // Pumps events first so the dialog is laid out and its tree filled before it is searched.
        w.pump();
        Tree tree = StandInWindow.find(dialog, Tree.class, t -> true);
        TreeItem parent = item(tree.getItems(), "Appearance & Behavior");
        // The children are read only after the expand, as the tree may create them then.
        StandInWindow.expand(parent);
        TreeItem appearance = item(parent.getItems(), "Appearance");
        tree.setSelection(appearance);
        Event select = new Event();
        select.item = appearance;
        // SWT's setSelection fires no Selection event, so the event is sent by hand with its item
        // set, as a user's click would send it.
        tree.notifyListeners(SWT.Selection, select);
        w.pump();
        // The Combo is chosen by being visible and offering "Aggregation editor", which skips
        // combos on hidden pages.
        return StandInWindow.find(dialog, Combo.class, c -> c.isVisible() && c.indexOf("Aggregation editor") >= 0);
    }

    /** A new start reads the settings file again. */
    private static void forgetLoadedSettings() throws Exception {
        // Clearing the private static field by reflection makes the next AppSettings.getInstance
        // load from the file again; renaming that field makes this throw NoSuchFieldException.
        Field instance = AppSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    void openModeChosenInPreferencesIsReadBackAfterARestart() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            w.withDialogs(() -> editPreferences(w).notifyListeners(SWT.Selection, new Event()), dialog -> {
                Combo mode = openModeCombo(w, dialog);
                mode.select(mode.indexOf("Aggregation editor"));
                StandInWindow.press(dialog, "OK");
            });
        }
        // Runs after the first window is closed, so the new instance reads what OK wrote to the
        // file.
        forgetLoadedSettings();
        assertEquals(CollectionOpenMode.AGGREGATION_BUILDER, AppSettings.getInstance().getMode(), "read from the file");

        String[] shown = new String[1];
        int[] pageWidth = new int[1];
        try (StandInWindow w = StandInWindow.open()) {
            w.withDialogs(() -> editPreferences(w).notifyListeners(SWT.Selection, new Event()), dialog -> {
                // Read before any page is switched; a width above 1 shows the dialog was already
                // laid out when the handler ran.
                pageWidth[0] = StandInWindow.find(dialog, Tree.class, t -> true).getItem(0).getBounds().width;
                Combo mode = openModeCombo(w, dialog);
                assertNotNull(mode, "Appearance page");
                shown[0] = mode.getText();
                StandInWindow.press(dialog, "Cancel");
            });
        }
        assertEquals("Aggregation editor", shown[0], "the page shows the saved choice");
        assertTrue(pageWidth[0] > 1, "the dialog reaches its handler laid out, as a user sees it: " + pageWidth[0]);
    }

    private static List<String> texts(TreeItem[] items) {
        return Arrays.stream(items).map(TreeItem::getText).toList();
    }

    /**
     * Fires SWT.Expand for the parent as a user's expand would, then returns whatever items it has
     * afterwards.
     */
    private static TreeItem[] children(Tree tree, TreeItem parent) {
        Event expand = new Event();
        expand.item = parent;
        tree.notifyListeners(SWT.Expand, expand);
        return parent.getItems();
    }

    /** A search shows the matching page under its parent and hides its siblings; an empty field shows the whole tree again. */
    @Test
    void searchFiltersTheTreeAndClearingShowsAllPages() {
        List<String> seen = new ArrayList<>();
        try (StandInWindow w = StandInWindow.open()) {
            w.withDialogs(() -> editPreferences(w).notifyListeners(SWT.Selection, new Event()), dialog -> {
                w.pump();
                Tree tree = StandInWindow.find(dialog, Tree.class, t -> true);
                Text search = StandInWindow.find(dialog, Text.class,
                        t -> "Search".equals(t.getMessage()));
                // The query is lower case while the page reads "JDBC Drivers", so the search is
                // expected to ignore case.
                search.setText("jdbc drivers");
                w.pump();
                seen.add(texts(tree.getItems()).toString());
                seen.add(texts(children(tree, item(tree.getItems(), "External Tools"))).toString());
                search.setText("");
                w.pump();
                seen.add(String.valueOf(tree.getItemCount()));
                seen.add(texts(children(tree, item(tree.getItems(), "External Tools"))).toString());
                StandInWindow.press(dialog, "Cancel");
            });
        }
        assertEquals("[External Tools]", seen.get(0), "roots while searching");
        assertEquals("[JDBC Drivers]", seen.get(1), "children while searching");
        // More than five roots shows the whole tree came back; no exact count is required, so
        // adding pages does not break the test.
        assertTrue(Integer.parseInt(seen.get(2)) > 5, "roots after clearing: " + seen.get(2));
        assertTrue(seen.get(3).contains("MongoDB Tools") && seen.get(3).contains("JDBC Drivers"), seen.get(3));
    }

    /** The AI helper pane's "Configure AI Helper" opens Preferences on its page, nested under External Tools. */
    @Test
    void configureAiHelperOpensItsNestedPage() {
        String[] selected = new String[1];
        try (StandInWindow w = StandInWindow.open()) {
            // Opened from a toolbar item of the main shell rather than the Edit menu; only the
            // selected tree item is checked.
            w.withDialogs(() -> StandInWindow.click(StandInWindow.toolItem(w.shell, "Configure AI Helper")), dialog -> {
                w.pump();
                TreeItem[] items = StandInWindow.find(dialog, Tree.class, t -> true).getSelection();
                selected[0] = texts(items).toString();
                StandInWindow.press(dialog, "Cancel");
            });
        }
        assertEquals("[AI Helper]", selected[0]);
    }
}
