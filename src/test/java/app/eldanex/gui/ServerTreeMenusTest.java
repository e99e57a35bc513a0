package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoDatabase;

import app.utils.docsview.DocsViewPanel;
import standin.mongo.MongoStandIn;
import app.utils.document.DocumentField;
import t3.eldanex.gui.ResultsPanel;
import t3.eldanex.gui.stats.StatsTab;
import t3.eldanex.gui.taskmonitor.TaskMonitorView;
import t3.utils.command.CommandBuilder;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.ProjectNode;
import t3.utils.tree.TableEditorPage;

/**
 * The server tree's menu jobs that sit behind dialogs, driven from the main window's menus on a connected
 * stand-in: add a database and a collection, add, browse, rename and drop a view, and the current operations
 * view's refresh and kill.
 */
class ServerTreeMenusTest {

    @AutoClose
    private static StandInWindow w;
    private static MongoDatabase shop;

    @BeforeAll
    static void open() throws Exception {
        w = StandInWindow.openInTempHome();
        shop = w.connection.getDatabase("shop");
        shop.getCollection("orders").insertMany(List.of(new Document("_id", 1).append("qty", 2),
                new Document("_id", 2).append("qty", 5), new Document("_id", 3).append("qty", 9)));
    }

    private static List<String> click(String menu, String item, java.util.function.Consumer<Shell>... dialogs) {
        return w.withDialogs(() -> UpdateCheckTest.menuItem(w, menu, item).notifyListeners(SWT.Selection, new Event()), dialogs);
    }

    /** A dialog handler: types the text into the dialog's (first) text field and presses OK. */
    private static java.util.function.Consumer<Shell> enter(String text) {
        return dialog -> {
            StandInWindow.nth(dialog, Text.class, 0).setText(text);
            StandInWindow.press(dialog, "OK");
        };
    }

    private static java.util.function.Consumer<Shell> press(String button) {
        return dialog -> StandInWindow.press(dialog, button);
    }

    private static List<String> names(MongoDatabase database, String type) {
        return database.listCollections().filter(new Document("type", type)).map(info -> info.getString("name"))
                .into(new ArrayList<>());
    }

    private static ProjectNode project() {
        return w.window.getTreePanel().findProjectNode(w.connection);
    }

    /** Database > Add Database asks for the database and its first collection; Add Collection adds one more. */
    @Test
    void addDatabaseAndCollectionThroughTheirDialogs() {
        // the tree's nodes are read before, so the new database shows only once the job has read them again
        project().findDatabase("shop");
        w.window.getTreePanel().selectNode(project(), false);
        click("Database", "Add Database", enter("newdb"), enter("first"));
        MongoDatabase newdb = w.connection.getDatabase("newdb");
        assertTrue(w.waitFor(() -> project().findDatabase("newdb") != null, 10_000), "the tree does not show the new database");
        assertEquals(List.of("first"), names(newdb, "collection"));

        w.selectDatabase("newdb");
        click("Database", "Add Collection", enter("second"));
        assertTrue(w.waitFor(() -> names(newdb, "collection").contains("second"), 10_000), "no collection added");
        assertTrue(w.waitFor(() -> project().findDatabase("newdb").findCollection("second") != null, 10_000),
                "the tree does not show the new collection");

        // a name with '$' is refused in the dialog: OK stays disabled, and Cancel makes nothing
        click("Database", "Add Collection", dialog -> {
            StandInWindow.nth(dialog, Text.class, 0).setText("bad$name");
            assertFalse(StandInWindow.find(dialog, Button.class, b -> b.getText().equals("OK")).isEnabled());
            StandInWindow.press(dialog, "Cancel");
        });
        assertEquals(List.of("first", "second"), names(newdb, "collection").stream().sorted().toList());

        // with no database selected, the user is told to select one and nothing is asked
        w.window.getTreePanel().selectNode(project(), false);
        List<String> shown = new ArrayList<>();
        click("Database", "Add Collection", dialog -> {
            shown.add(StandInWindow.describe(dialog));
            dialog.close();
        });
        assertTrue(shown.get(0).contains("Please select a database in the tree."), shown.toString());
    }

    /** The server tree's right-click menu: the menu bar's item of the cascade, shown (and enabled) for the selected node. */
    private static MenuItem treeMenuItem(String cascade, String item) {
        Menu menu = w.window.getTreePanel().getTree().getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        for (MenuItem top : menu.getItems()) {
            if (top.getText().replace("&", "").equals(cascade)) {
                top.getMenu().notifyListeners(SWT.Show, new Event());
                for (MenuItem entry : top.getMenu().getItems()) {
                    if (entry.getText().replace("&", "").startsWith(item)) {
                        return entry;
                    }
                }
            }
        }
        throw new AssertionError("No tree menu item " + cascade + " > " + item);
    }

    /** Right-clicking a database in the tree offers the menu bar's menus for it: Database > Add Collection adds one there. */
    @Test
    void treeContextMenuOnADatabase() {
        // the database's nodes are read before, so the new collection shows only once the job has read them again
        assertNull(w.selectDatabase("shop").findCollection("from_tree"));
        assertFalse(treeMenuItem("Collection", "Drop Collection").isEnabled(), "a collection item is enabled on a database");
        MenuItem add = treeMenuItem("Database", "Add Collection");
        assertTrue(add.isEnabled());
        w.withDialogs(() -> add.notifyListeners(SWT.Selection, new Event()), enter("from_tree"));
        assertTrue(w.waitFor(() -> names(shop, "collection").contains("from_tree"), 10_000), "no collection added");
        assertTrue(w.waitFor(() -> project().findDatabase("shop").findCollection("from_tree") != null, 10_000),
                "the tree does not show the new collection");
    }

    /** The tree's Database > Query Profiler on a database asks for the profiler's licence, as Collection's item does (declined here). */
    @Test
    void databaseMenuQueryProfilerAsksForItsLicence() {
        w.selectDatabase("shop");
        MenuItem profiler = treeMenuItem("Database", "Query Profiler");
        assertTrue(profiler.isEnabled());
        List<String> seen = w.withDialogs(() -> profiler.notifyListeners(SWT.Selection, new Event()));
        assertTrue(seen.size() == 1 && seen.get(0).startsWith("Feature not available"), seen.toString());
    }

    /**
     * Database > Copy Database on a selected database asks for its licence (declined here; behind it the selected
     * databases go on the clipboard); Database > Paste Database on another connection copies them there, where the
     * tree then lists the database, one question with "Apply to all" taking every collection to its own name; Cancel on
     * a later question copies nothing.
     */
    @Test
    void copyDatabaseAndPasteItOnAnotherConnection() {
        MongoDatabase crm = w.connection.getDatabase("crm");
        for (String name : List.of("customers", "leads", "notes")) {
            crm.getCollection(name).insertOne(new Document("_id", name + 1));
        }
        try (MongoStandIn other = MongoStandIn.start()) {
            app.utils.connman.ConnectionConfig config = StandInWindow.config(other);
            app.utils.connman.ConnectionManager.getInstance().save(config);
            var second = w.app.connect(config, true, app.utils.connman.ConnectionOperation.CONNECT);
            w.selectDatabase("crm");
            MenuItem copy = UpdateCheckTest.menuItem(w, "Database", "Copy Database");
            assertTrue(copy.isEnabled());
            List<String> seen = w.withDialogs(() -> copy.notifyListeners(SWT.Selection, new Event()));
            assertTrue(seen.size() == 1 && seen.get(0).startsWith("Feature not available"), seen.toString());
            w.window.getTreePanel().copyHelper.copyDatabases();

            ProjectNode target = w.window.getTreePanel().findProjectNode(second);
            java.util.function.Supplier<List<Object>> copied = () -> List.of("customers", "leads", "notes").stream()
                    .map(name -> second.getDatabase("crm").getCollection(name).find().map(d -> d.get("_id")).into(new ArrayList<>()))
                    .collect(java.util.stream.Collectors.toList());
            // into a database that lacks the collections: one question, Apply to all, each to its own name
            w.window.getTreePanel().selectNode(target, false);
            seen = click("Database", "Paste Database", dialog -> {
                StandInWindow.press(dialog, "Apply to all remaining collections");
                StandInWindow.press(dialog, "OK");
            });
            assertTrue(seen.size() == 1 && seen.get(0).startsWith("Copy Collections"), seen.toString());
            List<Object> first = List.of(List.of("customers1"), List.of("leads1"), List.of("notes1"));
            assertTrue(w.waitFor(() -> copied.get().equals(first), 10_000), "copied: " + copied.get());
            assertTrue(w.waitFor(() -> w.window.getTreePanel().getTreeViewer().testFindItem(target.findDatabase("crm")) != null,
                    10_000), "the tree does not list the database");

            // into the database that holds them: OK on the first question, Cancel on the second copies nothing
            for (String name : List.of("customers", "leads", "notes")) {
                crm.getCollection(name).insertOne(new Document("_id", name + 2));
            }
            w.window.getTreePanel().selectNode(target, false);
            click("Database", "Paste Database", press("OK"), press("Cancel"));
            assertFalse(w.waitFor(() -> !copied.get().equals(first), 3_000), "copied after Cancel: " + copied.get());

            // then the target collections, applied to all: each collection's documents go to its own name
            w.window.getTreePanel().selectNode(target, false);
            seen = click("Database", "Paste Database", dialog -> {
                StandInWindow.press(dialog, "The target collection, for documents with the same _id:");
                StandInWindow.press(dialog, "Apply to all remaining collections");
                StandInWindow.press(dialog, "OK");
            });
            assertEquals(1, seen.size(), seen.toString());
            List<Object> both = List.of(List.of("customers1", "customers2"), List.of("leads1", "leads2"), List.of("notes1", "notes2"));
            assertTrue(w.waitFor(() -> copied.get().equals(both), 10_000), "copied: " + copied.get());
            second.close();
        }
    }

    /** Copy Database(s) with a database and a collection selected: Paste Database pastes the database, not the collection. */
    @Test
    void pasteDatabaseOfAMixedSelection() {
        w.connection.getDatabase("hr").getCollection("staff").insertOne(new Document("_id", "staff1"));
        try (MongoStandIn other = MongoStandIn.start()) {
            app.utils.connman.ConnectionConfig config = StandInWindow.config(other);
            app.utils.connman.ConnectionManager.getInstance().save(config);
            var second = w.app.connect(config, true, app.utils.connman.ConnectionOperation.CONNECT);
            ContainerNode hr = w.selectDatabase("hr");
            CollectionTarget orders = project().findDatabase("shop").findCollection("orders");
            w.window.getTreePanel().getTreeViewer().setSelection(new StructuredSelection(List.of(hr, orders)));
            assertEquals(2, w.window.getTreePanel().getSelectedNodes().size());
            w.window.getTreePanel().copyHelper.copyDatabases();

            w.window.getTreePanel().selectNode(w.window.getTreePanel().findProjectNode(second), false);
            click("Database", "Paste Database", press("OK"));
            assertTrue(w.waitFor(() -> second.getDatabase("hr").getCollection("staff").countDocuments() == 1, 10_000),
                    "the database is not pasted");
            second.close();
        }
    }

    /** Collection > Duplicate Collection refuses an existing collection's name also when a space follows it. */
    @Test
    void duplicateCollectionRefusesAnExistingNameWithATrailingSpace() {
        w.selectCollection("shop", "orders");
        boolean[] okEnabled = {true};
        List<String> seen = click("Collection", "Duplicate Collection", dialog -> {
            StandInWindow.nth(dialog, Text.class, 0).setText("orders ");
            okEnabled[0] = StandInWindow.find(dialog, Button.class, b -> "OK".equals(b.getText())).isEnabled();
            StandInWindow.press(dialog, "Cancel");
        });
        assertEquals(1, seen.size(), seen.toString());
        assertFalse(okEnabled[0], "OK is enabled for the name of an existing collection");
    }

    /** Database > Add View makes a view; the tree lists it under Views, and opening it shows its pipeline's documents. */
    @Test
    void addViewAndBrowseIt() {
        w.selectDatabase("shop").findCollection("orders");
        click("Database", "Add View", enter("big_orders"), enter("orders"), enter("[{\"$match\": {\"qty\": {\"$gt\": 3}}}]"));
        assertTrue(w.waitFor(() -> names(shop, "view").contains("big_orders"), 10_000), "no view made");
        assertEquals(2, shop.getCollection("big_orders").countDocuments());

        ContainerNode database = project().findDatabase("shop");
        assertTrue(w.waitFor(() -> database.findView("big_orders") != null, 10_000), "the Views folder lacks the view");
        CollectionTarget view = database.findView("big_orders");
        assertInstanceOf(TableEditorPage.class, view);
        assertNull(database.findCollection("big_orders"), "the view is listed as a collection");

        w.window.getTreePanel().getTreeViewer().refresh();
        w.window.getTreePanel().selectNode(view, false);
        w.window.getTreePanel().getTree().notifyListeners(SWT.DefaultSelection, new Event());
        assertTrue(w.waitFor(() -> ids(activeTab()).equals(List.of(2, 3)), 10_000), "shown: " + ids(activeTab()));
    }

    private static Object activeTab() {
        return w.window.getTabFolder().getActiveContainer().getSelection().getControl();
    }

    /** The _ids of the documents a collection tab shows (empty before its first page). */
    private static List<Object> ids(Object tab) {
        List<Object> ids = new ArrayList<>();
        if (tab instanceof ResultsPanel data) {
            DocsViewPanel view = StandInWindow.find(data, DocsViewPanel.class, v -> true);
            if (view != null && view.getDocuments() != null) {
                for (Object field : view.getDocuments().getFields()) {
                    ids.add(CommandBuilder.toDocument((DocumentField) field).get("_id"));
                }
            }
        }
        return ids;
    }

    /**
     * Collection > Rename on a view recreates it under the new name with the same pipeline, refusing the name of
     * another view; Collection > Drop drops it and takes it out of the tree.
     */
    @Test
    void renameAndDropView() {
        shop.runCommand(new Document("create", "cheap").append("viewOn", "orders")
                .append("pipeline", List.of(new Document("$match", new Document("qty", new Document("$lt", 3))))));
        shop.runCommand(new Document("create", "taken").append("viewOn", "orders").append("pipeline", List.of()));
        ContainerNode database = w.selectDatabase("shop");
        TableEditorPage view = (TableEditorPage) database.findView("cheap");
        w.window.getTreePanel().getTreeViewer().refresh();

        w.window.getTreePanel().selectNode(view, false);
        List<String> shown = new ArrayList<>();
        click("Collection", "Rename", enter("taken"), dialog -> {
            shown.add(StandInWindow.describe(dialog));
            dialog.close();
        });
        assertTrue(shown.get(0).contains("A view with the name 'taken' already exists."), shown.toString());
        assertTrue(names(shop, "view").contains("cheap"));
        // the name of a collection: the server refuses the new view, and the old one stays
        List<String> refused = new ArrayList<>();
        w.answering(() -> UpdateCheckTest.menuItem(w, "Collection", "Rename").notifyListeners(SWT.Selection, new Event()),
                enter("orders"), dialog -> {
                    refused.add(StandInWindow.describe(dialog));
                    dialog.close();
                });
        assertTrue(refused.get(0).contains("Collection operation failed"), refused.toString());
        assertTrue(names(shop, "view").contains("cheap"), "the view is lost");

        click("Collection", "Rename", enter("small_orders"));
        // the new view is made before the old one is dropped
        assertTrue(w.waitFor(() -> names(shop, "view").contains("small_orders") && !names(shop, "view").contains("cheap"),
                10_000), "not renamed");
        assertFalse(names(shop, "view").contains("cheap"));
        assertEquals(List.of(1), shop.getCollection("small_orders").find().map(d -> d.get("_id")).into(new ArrayList<>()));
        assertTrue(w.waitFor(() -> "small_orders".equals(view.getName()), 10_000), "the tree node kept the old name");

        w.window.getTreePanel().selectNode(view, false);
        click("Collection", "Drop", press("Yes"));
        assertTrue(w.waitFor(view::isRemoved, 10_000), "the dropped view is still in the tree");
        assertFalse(names(shop, "view").contains("small_orders"));
        assertTrue(names(shop, "collection").contains("orders"));
    }

    /**
     * Database > Current Operations on an open database statistics tab: Refresh reads the running operations again, Kill asks
     * for the selected operation, sends killOp and reads them again.
     */
    @Test
    void currentOperationsRefreshAndKill() {
        w.selectDatabase("shop");
        click("Database", "Database Statistics");
        assertTrue(w.waitFor(() -> activeTab() instanceof StatsTab, 10_000));
        click("Database", "Current Operations");
        assertTrue(w.waitFor(() -> activeTab() instanceof TaskMonitorView, 10_000), "no current operations tab");
        TaskMonitorView view = (TaskMonitorView) activeTab();
        Tree rows = StandInWindow.find(view, Tree.class, t -> true);
        assertTrue(w.waitFor(() -> rows.getItemCount() > 0, 10_000));
        String first = rows.getItem(0).getText(0);

        // an operation is known by its connection: the currentOp of the refresh takes over the row
        StandInWindow.press(view, "Refresh");
        assertTrue(w.waitFor(() -> !opids(rows).contains(first), 10_000), "refresh read no new operation: " + opids(rows));
        assertEquals(1, rows.getItemCount(), opids(rows).toString());

        String running = rows.getItem(0).getText(0);
        rows.setSelection(rows.getItem(0));
        List<String> asked = w.withDialogs(() -> StandInWindow.press(view, "Kill"), press("Yes"));
        assertEquals(1, asked.size(), asked.toString());
        assertTrue(asked.get(0).contains("Kill 1 operation [" + running + "]?"), asked.toString());
        assertTrue(w.waitFor(() -> !opids(rows).contains(running), 10_000), "the list was not read again after the kill");
    }

    /** Database > Current Operations on an open collection tab opens the current operations view of its connection. */
    @Test
    void currentOperationsFromACollectionTab() {
        w.window.getTreePanel().openCollection(w.selectCollection("shop", "orders"), "test");
        assertTrue(w.waitFor(() -> ids(activeTab()).size() == 3, 10_000), "no collection tab: " + activeTab());
        click("Database", "Current Operations");
        assertTrue(w.waitFor(() -> activeTab() instanceof TaskMonitorView, 10_000), "no current operations tab");
    }

    /** Database > Current Operations with a collection selected in the tree and no tab open opens the view of its connection. */
    @Test
    void currentOperationsForATreeSelection() {
        w.withDialogs(w.window::closeAllTabs);
        w.selectCollection("shop", "orders");
        MenuItem ops = UpdateCheckTest.menuItem(w, "Database", "Current Operations");
        assertTrue(ops.isEnabled());
        ops.notifyListeners(SWT.Selection, new Event());
        assertTrue(w.waitFor(() -> w.window.getTabFolder().getActiveContainer().getSelection() != null
                && activeTab() instanceof TaskMonitorView, 10_000), "no current operations tab");
    }

    private static List<String> opids(Tree rows) {
        List<String> opids = new ArrayList<>();
        for (TreeItem row : rows.getItems()) {
            opids.add(row.getText(0));
        }
        return opids;
    }
}
