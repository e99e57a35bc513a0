package app.explorer.tree;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.AppWindow;
import standin.mongo.MongoStandIn;
import t3.eldanex.gui.bookmark.BookmarkTab;
import t3.eldanex.gui.bookmark.SourceKind;
import t3.eldanex.gui.queries.SavedQuery;
import t3.eldanex.gui.store.FolderRegistry;
import testkit.StandInKit;

/** The sidebar's resources tree: connections and saved queries, and its context menu opening the Query Manager. */
class ResourceTreeTest {

    private static MongoStandIn server;
    private static StandInKit.Window w;

    @BeforeAll
    static void start() throws Exception {
        StandInKit.tempHome();
        server = MongoStandIn.start();
        w = new StandInKit.Window(server);
    }

    @AfterAll
    static void stop() {
        w.close();
        server.close();
    }

    static List<TreeItem> items(TreeItem[] roots) {
        List<TreeItem> all = new ArrayList<>();
        for (TreeItem item : roots) {
            all.add(item);
            if (!item.getExpanded() && item.getItemCount() > 0) {
                Event expand = new Event();
                expand.item = item;
                item.getParent().notifyListeners(SWT.Expand, expand);
                item.setExpanded(true);
            }
            all.addAll(items(item.getItems()));
        }
        return all;
    }

    private static TreeItem find(Tree tree, String text) {
        StandInKit.pump();
        return items(tree.getItems()).stream().filter(i -> i.getText().equals(text)).findFirst().orElse(null);
    }

    @Test
    void listsConnectionsAndSavedQueriesAndOpensTheQueryManager() {
        SavedQuery query = FolderRegistry.newQuery("db.getCollection(\"people\").find({})", SourceKind.COLLECTION.getTypeId(),
                Instant.now());
        query.setName("All people");
        assertTrue(FolderRegistry.save(query, false));

        ResourceTreePanel panel = StandInKit.find(w.shell, ResourceTreePanel.class, p -> true);
        assertNotNull(panel, "no resources tree in the sidebar");
        Tree tree = StandInKit.find(panel, Tree.class, t -> true);
        assertTrue(StandInKit.waitFor(() -> find(tree, "All people") != null, 10_000),
                () -> items(tree.getItems()).stream().map(TreeItem::getText).toList().toString());
        assertTrue(StandInKit.waitFor(() -> find(tree, w.connection.getDisplayName()) != null, 10_000),
                () -> items(tree.getItems()).stream().map(TreeItem::getText).toList().toString());

        TreeItem row = find(tree, "All people");
        tree.setSelection(row);
        // the manager asks for the licence when it selects its first folder: that prompt is declined
        Runnable stopDeclining = StandInKit.declineLicencePrompts();
        try {
            StandInKit.selectMenuItem(tree, "Open Query Manager");
        } finally {
            stopDeclining.run();
        }
        assertNotNull(AppWindow.getPairForClass(BookmarkTab.class), "Query Manager not opened");
    }
}
