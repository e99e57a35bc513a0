package t3.eldanex.gui.bookmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.AppWindow;
import app.explorer.tree.BookmarkItem;
import standin.mongo.MongoStandIn;
import t3.eldanex.gui.queries.QueryDefinition;
import t3.eldanex.gui.queries.SavedQuery;
import t3.eldanex.gui.query.QueryTarget;
import t3.eldanex.gui.query.tabs.DataTab;
import t3.eldanex.gui.store.FolderRegistry;
import t3.utils.swt.tabs.ClosableTab;
import testkit.StandInKit;

/**
 * The Query Manager tab as the resources tree's "Open Query Manager" opens it (after the saved-queries licence
 * check): it lists the stored queries, adds a folder, loads a query into a collection tab through the "Open" dialog
 * (the step after the Load button's check) and deletes a query after asking.
 */
class QueryManagerTest {

    private static MongoStandIn server;
    private static StandInKit.Window w;

    @BeforeAll
    static void start() throws Exception {
        StandInKit.tempHome();
        server = MongoStandIn.start();
        w = new StandInKit.Window(server);
        w.connection.getDatabase("shop").getCollection("people").insertMany(List.of(
                new Document("name", "Ann").append("age", 5), new Document("name", "Bob").append("age", 2)));
    }

    @AfterAll
    static void stop() {
        w.close();
        server.close();
    }

    private static List<TreeItem> items(TreeItem[] roots) {
        List<TreeItem> all = new ArrayList<>();
        for (TreeItem item : roots) {
            all.add(item);
            if (!item.getExpanded() && item.getItemCount() > 0) {
                // as a click on the arrow: the viewer creates the children, then the item opens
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
        tree.getParent().layout(true, true);
        for (TreeItem item : items(tree.getItems())) {
            if (item.getText().equals(text)) {
                return item;
            }
        }
        return null;
    }

    private static org.eclipse.swt.widgets.ToolItem toolItem(BookmarkTab manager, String text) {
        for (org.eclipse.swt.widgets.ToolItem item : manager.toolBar.getItems()) {
            if (text.equals(item.getText())) {
                return item;
            }
        }
        throw new AssertionError("No tool item " + text);
    }

    @Test
    void listsAddsFolderLoadsAndDeletesSavedQueries() throws Exception {
        SavedQuery query = FolderRegistry.newQuery("db.getCollection(\"people\").find({\"age\": {\"$gt\": 3}})",
                SourceKind.COLLECTION.getTypeId(), Instant.now());
        query.setName("Older than three");
        query.setTarget(new QueryTarget(w.connection.getId(), "shop", "people"));
        assertTrue(FolderRegistry.save(query, false));

        // the manager asks for the licence again on each selection (to show the preview): those prompts are declined
        Runnable stopDeclining = StandInKit.declineLicencePrompts();
        try {
            manageQueries(query);
        } finally {
            stopDeclining.run();
        }
    }

    private void manageQueries(SavedQuery query) throws Exception {
        w.window.openQueriesMenuItem_widgetSelected();
        BookmarkTab manager = (BookmarkTab) AppWindow.getPairForClass(BookmarkTab.class).getSecond();
        assertEquals("Query Manager", ((ClosableTab) AppWindow.getPairForClass(BookmarkTab.class).getFirst()).getText());
        Tree tree = manager.queryTargetController.getTree();
        assertTrue(StandInKit.waitFor(() -> find(tree, "Older than three") != null, 10_000),
                () -> "saved query not listed: " + items(tree.getItems()).stream().map(i -> i.getText() + "|" + i.getData()).toList());

        // New folder under the local root
        tree.setSelection(tree.getItem(0));
        StandInKit.whenShellOpens("Add Query folder", dialog -> {
            StandInKit.find(dialog, Text.class, t -> true).setText("Reports");
            StandInKit.press(dialog, "OK");
        });
        toolItem(manager, "New folder").notifyListeners(SWT.Selection, new Event());
        assertNotNull(FolderRegistry.INSTANCE.findChild(FolderRegistry.getRootId(), "Reports", null));
        assertTrue(StandInKit.waitFor(() -> find(tree, "Reports") != null, 5000), "folder not listed");

        // Load: the dialog the Load button opens after its check puts the query in a collection tab
        TreeItem row = find(tree, "Older than three");
        tree.setSelection(row);
        BookmarkItem selected = (BookmarkItem) manager.queryTargetController.getSelectedQueries().get(0);
        QueryDefinition definition = (QueryDefinition) selected.loadDetails().get(10, TimeUnit.SECONDS);
        StandInKit.whenShellOpens("Open Older than three", dialog -> StandInKit.press(dialog, "Open"));
        int opened = new ApplyBookmarkDialog(w.shell, definition).open();
        assertEquals(t3.utils.bookmarks.QueryTabType.COLLECTION_TAB.ordinal(), opened);
        DataTab tab = (DataTab) AppWindow.getPairForClass(DataTab.class).getSecond();
        assertEquals("{\"age\": {\"$gt\": 3}}", tab.getQueryText());

        // Delete after the confirmation
        tree.setSelection(find(tree, "Older than three"));
        StandInKit.whenShellOpens("Confirmation", dialog -> StandInKit.press(dialog, "OK"));
        toolItem(manager, "Delete").notifyListeners(SWT.Selection, new Event());
        assertTrue(StandInKit.waitFor(() -> FolderRegistry.INSTANCE.findById(query.getId()) == null, 5000), "not deleted");
        assertTrue(StandInKit.waitFor(() -> find(tree, "Older than three") == null, 5000), "still listed");
        assertNull(FolderRegistry.INSTANCE.findChild(FolderRegistry.getRootId(), "Older than three", query.getType()));
    }
}
