/*
 * Checks that a double-click on a collection in the server tree opens a tab of the tool the
 * open-mode setting names, and that a double-click on a database node expands it instead. openedBy
 * takes a snapshot of the window's tabs, runs the click and returns the one new tab, while
 * doubleClick fires the tree's default-selection event on whatever node is selected. The open mode
 * lives in the shared AppSettings instance, so the test sets it back to COLLECTION_TAB when it is
 * done.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import org.bson.Document;

import t3.eldanex.gui.aggregation.AggregationTab;
import t3.eldanex.gui.intellishell.IntelliShellTab;
import t3.eldanex.gui.sqltab.SqlTab;
import t3.utils.settings.AppSettings;
import t3.utils.settings.CollectionOpenMode;
import t3.utils.tree.ContainerNode;

/** Issue 4: a double-click in the server tree opens a collection as the open mode of the settings says. */
class TreeOpenModeTest {

    @BeforeAll
    static void tempHome() throws Exception {
        StandInWindow.useTempHome();
    }

    /**
     * Waits up to 5000 ms for the tab count to grow, then returns the first tab missing from the
     * snapshot taken before the click; if no tab appears it returns null, and assertInstanceOf
     * then fails.
     */
    private static Control openedBy(StandInWindow w, Runnable click) {
        List<Control> before = w.window.streamTabs().toList();
        click.run();
        w.waitFor(() -> w.window.streamTabs().count() > before.size(), 5000);
        return w.window.streamTabs().filter(tab -> !before.contains(tab)).findFirst().orElse(null);
    }

    private static void doubleClick(StandInWindow w) {
        // The event names no item, so the tree acts on the node selected just before.
        w.window.getTreePanel().getTree().notifyListeners(SWT.DefaultSelection, new Event());
    }

    @Test
    void doubleClickOpensTheCollectionInTheToolOfTheOpenMode() {
        // LinkedHashMap keeps insertion order, so the modes are tried in a fixed order:
        // IntelliShell, aggregation builder, SQL.
        Map<CollectionOpenMode, Class<?>> tools = new LinkedHashMap<>();
        tools.put(CollectionOpenMode.INTELLISHELL, IntelliShellTab.class);
        tools.put(CollectionOpenMode.AGGREGATION_BUILDER, AggregationTab.class);
        tools.put(CollectionOpenMode.SQL, SqlTab.class);
        try (StandInWindow w = StandInWindow.open()) {
            try (MongoClient client = MongoClients.create(w.server.getUri())) {
                // MongoDB creates a database and collection only on their first write, so this
                // insert gives the tree a node to select.
                client.getDatabase("shop").getCollection("orders").insertOne(new Document("a", 1));
            }
            for (Map.Entry<CollectionOpenMode, Class<?>> tool : tools.entrySet()) {
                // Each pass sets the mode before it selects and double-clicks, so the tab that
                // opens reflects the mode just set; the mode's name labels a failure.
                AppSettings.getInstance().setMode(tool.getKey());
                w.selectCollection("shop", "orders");
                assertInstanceOf(tool.getValue(), openedBy(w, () -> doubleClick(w)), tool.getKey().name());
            }

            ContainerNode database = w.selectDatabase("shop");
            // The node is collapsed first, so an expanded state afterwards can only come from the
            // double-click.
            w.window.getTreePanel().getTreeViewer().setExpandedState(database, false);
            doubleClick(w);
            // The double-click's effect is processed before the expanded state is read.
            w.pump();
            assertTrue(w.window.getTreePanel().getTreeViewer().getExpandedState(database), "a database node expands");
        } finally {
            // Restores the default mode even when an assertion fails, so later tests in the run
            // open collections in their usual tab.
            AppSettings.getInstance().setMode(CollectionOpenMode.COLLECTION_TAB);
        }
    }
}
