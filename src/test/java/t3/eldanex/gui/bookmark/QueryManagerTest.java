/*
 * Drives the Query Manager tab of one shared window against a local store of saved queries and the
 * shop.people collection seeded in start. Each test stores a query, either through FolderRegistry
 * or through a tab's save dialog, then opens the manager and waits for the row to appear in its
 * tree. It then acts on the row through tool items, the context menu, dialogs or the browser's
 * objects directly, and checks both the store and the tree. Licence prompts are declined
 * class-wide by the handle in stopDeclining; a test that must see a prompt runs that handle, acts,
 * and installs a fresh one.
 */
package t3.eldanex.gui.bookmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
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
import app.eldanex.gui.StandInWindow;
import app.explorer.tree.BookmarkItem;
import t3.eldanex.gui.queries.QueryDefinition;
import t3.eldanex.gui.queries.SavedQuery;
import t3.eldanex.gui.query.QueryTarget;
import t3.eldanex.gui.query.tabs.DataTab;
import t3.eldanex.gui.store.FolderRegistry;
import t3.utils.swt.tabs.ClosableTab;

/**
 * The Query Manager tab as the resources tree's "Open Query Manager" opens it (after the saved-queries licence
 * check): it lists the stored queries, adds a folder, loads a query into a collection tab through the "Open" dialog
 * (the step after the Load button's check) and deletes a query after asking. Preview, quick edit and duplicate ask for
 * the licence each time: their tests begin behind that check, with the classes it opens.
 */
class QueryManagerTest {

    /**
     * One window for every test, opened in a temporary home in start and closed in stop, so all
     * tests share its store and connection and must use distinct query names.
     */
    private static StandInWindow w;
    /**
     * Ends the licence declining installed last; tests replace it after watching a prompt, so stop
     * always releases the newest one.
     */
    private static Runnable stopDeclining;

    @BeforeAll
    static void start() throws Exception {
        w = StandInWindow.openInTempHome();
        // the manager asks for the licence again on each selection and each change to the store (to show the
        // preview): those prompts are declined
        stopDeclining = w.declineLicencePrompts();
        // Two people aged 5 and 2: the filter age > 3 keeps only Ann and age < 3 keeps only Bob,
        // which the aggregation test relies on to expect exactly one output document.
        w.connection.getDatabase("shop").getCollection("people").insertMany(List.of(
                new Document("name", "Ann").append("age", 5), new Document("name", "Bob").append("age", 2)));
    }

    @AfterAll
    static void stop() {
        stopDeclining.run();
        w.close();
    }

    /**
     * Returns the first row at any depth whose text equals text, or null when there is none.
     * Events are pumped and the tree relaid out first, so rows added asynchronously are present;
     * callers poll it inside waitFor until a row appears or disappears.
     */
    private static TreeItem find(Tree tree, String text) {
        w.pump();
        tree.getParent().layout(true, true);
        for (TreeItem item : StandInWindow.expandAll(tree.getItems())) {
            if (item.getText().equals(text)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Looks up a manager toolbar button by its exact text and fails the test with an
     * AssertionError naming the text, rather than returning null.
     */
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
        // Stored straight through FolderRegistry, so the test begins with one saved collection
        // query aimed at shop.people; save must return true.
        SavedQuery query = FolderRegistry.newQuery("db.getCollection(\"people\").find({\"age\": {\"$gt\": 3}})",
                SourceKind.COLLECTION.getTypeId(), Instant.now());
        query.setName("Older than three");
        query.setTarget(new QueryTarget(w.connection.getId(), "shop", "people"));
        assertTrue(FolderRegistry.save(query, false));
        manageQueries(query);
    }

    /**
     * Steps run in a fixed order: list, new folder, blocked Open, load through
     * ApplyBookmarkDialog, delete. Delete comes last because it removes the row the earlier steps
     * look up.
     */
    private void manageQueries(SavedQuery query) throws Exception {
        w.window.openQueriesMenuItem_widgetSelected();
        // getPairForClass gives the tab item as first and its content as second; the content is
        // the manager, and the item must carry the title.
        BookmarkTab manager = (BookmarkTab) AppWindow.getPairForClass(BookmarkTab.class).getSecond();
        assertEquals("Query Manager", ((ClosableTab) AppWindow.getPairForClass(BookmarkTab.class).getFirst()).getText());
        Tree tree = manager.queryTargetController.getTree();
        // Loading is asynchronous, so the row is polled for up to ten seconds; on failure the
        // message dumps every row's text and data.
        assertTrue(w.waitFor(() -> find(tree, "Older than three") != null, 10_000),
                () -> "saved query not listed: " + StandInWindow.expandAll(tree.getItems()).stream().map(i -> i.getText() + "|" + i.getData()).toList());

        // New folder under the local root
        tree.setSelection(tree.getItem(0));
        // The first top-level row is selected so the folder lands under the local root, where
        // findChild looks it up by getRootId. The dialog handler types into its only Text field
        // and presses OK.
        w.withDialogs(() -> toolItem(manager, "New folder").notifyListeners(SWT.Selection, new Event()), dialog -> {
            StandInWindow.find(dialog, Text.class, t -> true).setText("Reports");
            StandInWindow.press(dialog, "OK");
        });
        // The folder must be in the store as soon as OK returns, while the tree may list it later,
        // hence the five-second wait that follows.
        assertNotNull(FolderRegistry.INSTANCE.findChild(FolderRegistry.getRootId(), "Reports", null));
        assertTrue(w.waitFor(() -> find(tree, "Reports") != null, 5000), "folder not listed");

        // Load: the dialog the Load button opens after its check puts the query in a collection tab
        TreeItem row = find(tree, "Older than three");
        tree.setSelection(row);
        // the row's context menu "Open ..." asks for the licence first, as Load does (declined: no Open dialog)
        stopDeclining.run();
        List<String> asked = w.withDialogs(() -> {
            // Sending SWT.Show first lets the context menu build its items before the Open entry
            // is picked by its mnemonic text.
            tree.getMenu().notifyListeners(SWT.Show, new Event());
            List.of(tree.getMenu().getItems()).stream().filter(i -> i.getText().startsWith("&Open")).findFirst().orElseThrow()
                    .notifyListeners(SWT.Selection, new Event());
            // The condition never holds, so this only pumps for one second and a prompt raised
            // late is still recorded.
            w.waitFor(() -> false, 1000);
        });
        stopDeclining = w.declineLicencePrompts();
        // At least one dialog must appear and every one must be the licence notice; an Open dialog
        // here would fail the check.
        assertTrue(!asked.isEmpty() && asked.stream().allMatch(d -> d.startsWith("Feature not available")), asked.toString());
        // With Open blocked, the test takes the selected item itself and loads its details,
        // waiting at most ten seconds, to build the dialog directly.
        BookmarkItem selected = (BookmarkItem) manager.queryTargetController.getSelectedQueries().get(0);
        QueryDefinition definition = (QueryDefinition) selected.loadDetails().get(10, TimeUnit.SECONDS);
        int[] opened = new int[1];
        // The one-element array lets the lambda hand back open's result; the handler presses Open
        // in a dialog whose title begins with the query name.
        List<String> seen = w.withDialogs(() -> opened[0] = new ApplyBookmarkDialog(w.shell, definition).open(),
                dialog -> StandInWindow.press(dialog, "Open"));
        assertTrue(seen.get(0).startsWith("Open Older than three"), seen.toString());
        // The value open returned must equal the ordinal of COLLECTION_TAB, so a collection query
        // opens as a collection tab.
        assertEquals(t3.utils.bookmarks.QueryTabType.COLLECTION_TAB.ordinal(), opened[0]);
        DataTab tab = (DataTab) w.window.getTabFolder().getActiveContainer().getSelection().getControl();
        // The query was stored as a whole find call on people; the active tab must hold only its
        // filter, {"age": {"$gt": 3}}.
        assertEquals("{\"age\": {\"$gt\": 3}}", tab.getQueryText());

        // Delete after the confirmation
        tree.setSelection(find(tree, "Older than three"));
        // The handler confirms with OK; the store and the tree are then each polled for up to five
        // seconds.
        w.withDialogs(() -> toolItem(manager, "Delete").notifyListeners(SWT.Selection, new Event()),
                dialog -> StandInWindow.press(dialog, "OK"));
        assertTrue(w.waitFor(() -> FolderRegistry.INSTANCE.findById(query.getId()) == null, 5000), "not deleted");
        assertTrue(w.waitFor(() -> find(tree, "Older than three") == null, 5000), "still listed");
        // A lookup under the root by name and type must also come back empty, so nothing remains
        // under that name.
        assertNull(FolderRegistry.INSTANCE.findChild(FolderRegistry.getRootId(), "Older than three", query.getType()));
    }

    /**
     * A query typed in a collection tab: File &gt; Save &gt; Save query offers the licence (declined, nothing saved);
     * after that check the tab's "Save query" dialog saves it, the manager lists it and it reopens in a collection tab.
     */
    @Test
    void queryTypedInACollectionTabIsSavedListedAndReopened() throws Exception {
        // Opens a collection tab on shop.people; with the seeded ages 5 and 2, the filter age < 3
        // matches only Bob.
        t3.eldanex.gui.CollectionViewer tab = w.window.openTab(new t3.utils.nodes.DocumentLocation(w.connection, "shop", "people", null), "connectionTree");
        tab.setQueryText("{\"age\": {\"$lt\": 3}}");
        // Running the query records it in the collection history, which is polled until an entry
        // containing $lt shows up.
        tab.runQuery(0, 0, false);
        assertTrue(w.waitFor(() -> new t3.eldanex.gui.history.HistoryStore("collection").getEntries().stream()
                .anyMatch(e -> e.getQueryText().contains("$lt")), 5000), "the run is not in the tab's history");
        assertTrue(w.menuItem("View", "History Manager").getEnabled(), "View > History Manager is off on the tab");
        // The licence notice must be seen here, so the decliner is stopped around the File > Save
        // > Save query click and reinstalled after it.
        stopDeclining.run();
        List<String> seen = w.withDialogs(() -> saveMenuItem("Save query").notifyListeners(SWT.Selection, new Event()));
        stopDeclining = w.declineLicencePrompts();
        // The first dialog must be the licence notice, and no collection query named Young ones
        // may exist, proving the declined prompt saved nothing.
        assertTrue(!seen.isEmpty() && seen.get(0).startsWith("Feature not available"), seen.toString());
        assertNull(FolderRegistry.INSTANCE.findChild(FolderRegistry.getRootId(), "Young ones", SourceKind.COLLECTION.getTypeId()));

        // saveQueryWithFeature is the step that follows the licence check; the handler types the
        // name into the first Text and presses Save.
        w.withDialogs(() -> tab.saveQueryWithFeature(t3.utils.bookmarks.HistoryAction.QUERY_SAVE_BUTTON), dialog -> {
            StandInWindow.find(dialog, Text.class, t -> true).setText("Young ones");
            StandInWindow.press(dialog, "Save");
        });
        w.window.openQueriesMenuItem_widgetSelected();
        BookmarkTab manager = (BookmarkTab) AppWindow.getPairForClass(BookmarkTab.class).getSecond();
        Tree tree = manager.queryTargetController.getTree();
        assertTrue(w.waitFor(() -> find(tree, "Young ones") != null, 10_000), "saved query not listed");
        tree.setSelection(find(tree, "Young ones"));
        // Details of the selected row are loaded with a ten-second limit and handed to
        // ApplyBookmarkDialog, as the Load button would after its check.
        QueryDefinition definition = (QueryDefinition) selected(manager).loadDetails().get(10, TimeUnit.SECONDS);
        w.withDialogs(() -> new ApplyBookmarkDialog(w.shell, definition).open(), dialog -> StandInWindow.press(dialog, "Open"));
        org.eclipse.swt.custom.CTabItem item = w.window.getTabFolder().getActiveContainer().getSelection();
        assertEquals("{\"age\": {\"$lt\": 3}}", ((DataTab) item.getControl()).getQueryText());
        // Both the control and the item of the reopened tab are disposed, so the tab does not stay
        // open in the shared window.
        item.getControl().dispose();
        item.dispose();
    }

    /** A 2-stage pipeline saved from an aggregation tab reopens in an aggregation tab on its collection and runs there. */
    @Test
    void aggregationSavedFromItsTabReopensInAnAggregationTab() throws Exception {
        t3.eldanex.gui.aggregation.AggregationTab tab = t3.eldanex.gui.aggregation.AggregationTab.open(w.window,
                w.window.getTabFolder().getActiveContainer(), w.connection, "shop", "people", "test");
        // Two stages: keep people older than 3 (only Ann), then write them to shop.older, so one
        // run leaves exactly one document there.
        tab.setPipeline("[{\"$match\": {\"age\": {\"$gt\": 3}}}, {\"$out\": \"older\"}]");
        w.withDialogs(() -> tab.saveQueryWithFeature(t3.utils.bookmarks.HistoryAction.QUERY_SAVE_BUTTON), dialog -> {
            StandInWindow.find(dialog, Text.class, t -> true).setText("Older out");
            StandInWindow.press(dialog, "Save");
        });
        // findChild under the root by name and aggregation type gives the node, and its uuid loads
        // the full SavedQuery.
        SavedQuery saved = (SavedQuery) FolderRegistry.INSTANCE.findById(FolderRegistry.INSTANCE.findChild(
                FolderRegistry.getRootId(), "Older out", SourceKind.AGGREGATION.getTypeId()).getUuid());
        w.withDialogs(() -> new ApplyBookmarkDialog(w.shell, new QueryDefinition(saved)).open(),
                dialog -> StandInWindow.press(dialog, "Open"));
        org.eclipse.swt.widgets.Control reopened = w.window.getTabFolder().getActiveContainer().getSelection().getControl();
        // The reopened control must differ from the tab that saved the pipeline, so a new tab was
        // opened.
        assertNotEquals(tab, reopened);
        ((t3.eldanex.gui.aggregation.AggregationTab) reopened).run();
        // The run is checked by its effect: shop.older must hold exactly one document within ten
        // seconds.
        assertTrue(w.waitFor(() -> w.connection.getDatabase("shop").getCollection("older").countDocuments() == 1, 10_000),
                "the reopened pipeline did not run on shop.people");
    }

    /** The item of File &gt; Save. */
    static org.eclipse.swt.widgets.MenuItem saveMenuItem(String text) {
        // Showing the submenu builds its items first; they are then matched by prefix with the &
        // mnemonics removed, and a missing item fails the test.
        org.eclipse.swt.widgets.Menu save = w.menuItem("File", "Save").getMenu();
        save.notifyListeners(SWT.Show, new Event());
        return List.of(save.getItems()).stream().filter(m -> m.getText().replace("&", "").startsWith(text))
                .findFirst().orElseThrow(() -> new AssertionError("no menu item " + text));
    }

    /**
     * Stores a collection query on shop.people under the given name and text through
     * FolderRegistry, failing the test if save returns false.
     */
    private static SavedQuery save(String name, String text) {
        SavedQuery query = FolderRegistry.newQuery(text, SourceKind.COLLECTION.getTypeId(), Instant.now());
        query.setName(name);
        query.setTarget(new QueryTarget(w.connection.getId(), "shop", "people"));
        assertTrue(FolderRegistry.save(query, false));
        return query;
    }

    /** The manager with the query selected; the licence prompts that selections raise are declined. */
    private static BookmarkTab selectInManager(String name) {
        // Opening the manager again brings its tab forward; the row is polled for up to ten
        // seconds before it is selected.
        w.window.openQueriesMenuItem_widgetSelected();
        BookmarkTab manager = (BookmarkTab) AppWindow.getPairForClass(BookmarkTab.class).getSecond();
        Tree tree = manager.queryTargetController.getTree();
        assertTrue(w.waitFor(() -> find(tree, name) != null, 10_000), name + " not listed");
        tree.setSelection(find(tree, name));
        return manager;
    }

    /**
     * First of the manager's selected queries, cast to BookmarkItem; callers select a row
     * beforehand.
     */
    private static BookmarkItem selected(BookmarkTab manager) {
        return (BookmarkItem) manager.queryTargetController.getSelectedQueries().get(0);
    }

    /** Preview: the manager's preview pane shows the selected query's text and its target, as after its check. */
    @Test
    void previewShowsTheSelectedQuery() throws Exception {
        save("Named Ann", "{\"name\": \"Ann\"}");
        BookmarkTab manager = selectInManager("Named Ann");
        // The preview pane is a private field of BookmarkBrowser, so it is read by reflection from
        // the manager's controller.
        java.lang.reflect.Field field = BookmarkBrowser.class.getDeclaredField("previewer");
        field.setAccessible(true);
        PreviewPane preview = (PreviewPane) field.get(manager.queryTargetController);
        // the steps the selection takes once the saved-queries check passed
        preview.setMode(t3.utils.syntax.ViewMode.JAVA_JSON);
        preview.setEntry(selected(manager).loadEntry().get(10, TimeUnit.SECONDS));
        w.pump();
        assertEquals("{\"name\": \"Ann\"}", preview.getEditor().getText());
        // Some widget implementing TooltipOwner must show the collection people, and its database
        // must be shop.
        app.eldanex.gui.TooltipOwner target = StandInWindow.find(manager, app.eldanex.gui.TooltipOwner.class,
                t -> "people".equals(t.getCollectionName()));
        assertNotNull(target, "the query's target is not shown");
        assertEquals("shop", target.getDatabaseName());
    }

    /** Filter: the manager's filter (no "Match case" box) counts a query whose name differs from the text in case. */
    @Test
    void filterMatchesNamesWhateverTheirCase() {
        save("Cased Query Dee", "{\"name\": \"Dee\"}");
        BookmarkTab manager = selectInManager("Cased Query Dee");
        // The first DraftState in the manager holds the filter; the lower-case name goes into its
        // first Text.
        app.utils.gui.DraftState filter = StandInWindow.find(manager, app.utils.gui.DraftState.class, d -> true);
        StandInWindow.find(filter, Text.class, t -> true).setText("cased query dee");
        filter.applyFilter();
        w.pump();
        // The count label is found by its ending, match or matches; only the one saved name should
        // match, giving "1 match".
        org.eclipse.swt.widgets.Label count = StandInWindow.find(filter, org.eclipse.swt.widgets.Label.class,
                l -> l.getText().endsWith("match") || l.getText().endsWith("matches"));
        assertNotNull(count, "no match count shown");
        assertEquals("1 match", count.getText());
        // Clearing restores the full tree for later tests.
        filter.clearFilter();
    }

    /** Quick edit: the editor the button opens after its check renames and changes the query; a blank name is refused. */
    @Test
    void quickEditChangesNameAndText() throws Exception {
        SavedQuery query = save("Named Bob", "{\"name\": \"Bob\"}");
        BookmarkTab manager = selectInManager("Named Bob");
        var entry = selected(manager).loadEntry().get(10, TimeUnit.SECONDS);
        // One-element arrays carry values out of the dialog handler lambda.
        boolean[] blankRefused = new boolean[1];
        Object[] status = new Object[1];
        w.withDialogs(() -> status[0] = new t3.utils.queries.saved.bookmarks.dialogs.BookmarkSaver(w.shell, entry).openDialog(), dialog -> {
            Text name = StandInWindow.find(dialog, Text.class, t -> true);
            org.eclipse.swt.widgets.Button save = StandInWindow.find(dialog, org.eclipse.swt.widgets.Button.class,
                    b -> b.getText().equals("&Save"));
            // A name of only spaces must leave Save disabled; that state is recorded before a real
            // name is typed.
            name.setText("  ");
            blankRefused[0] = !save.isEnabled();
            name.setText("Bob only");
            StandInWindow.find(dialog, t3.utils.editor.text.JsonTextEditor.class, e -> true).setText("{\"name\": \"Bob\", \"age\": 2}");
            StandInWindow.press(dialog, "Save");
        });
        // Changing both the name and the text gives BOOKMARK_SAVED_AND_CHANGED, and the store must
        // hold both new values under the same id.
        assertEquals(t3.utils.bookmarks.BookmarkSaveStatus.BOOKMARK_SAVED_AND_CHANGED, status[0]);
        assertTrue(blankRefused[0], "a blank name was accepted");
        var stored = FolderRegistry.INSTANCE.findById(query.getId());
        assertEquals("Bob only", stored.getName());
        assertEquals("{\"name\": \"Bob\", \"age\": 2}", stored.getQueryText());
        Tree tree = manager.queryTargetController.getTree();
        // The tree must list the new name and no longer the old one.
        assertTrue(w.waitFor(() -> find(tree, "Bob only") != null && find(tree, "Named Bob") == null, 5000),
                "the new name is not listed");
    }

    /** Duplicate: after its check the button stores a copy beside the query, and the tree lists and selects it. */
    @Test
    void duplicateStoresACopyAndSelectsIt() throws Exception {
        SavedQuery query = save("Named Cy", "{\"name\": \"Cy\"}");
        BookmarkTab manager = selectInManager("Named Cy");
        // the steps of duplicateBookmarks after its check
        var copy = selected(manager).duplicate().get(10, TimeUnit.SECONDS);
        manager.queryTargetController.bookmarkModel.refreshNodes(List.of(copy.getId().toString()));
        w.pump();

        // The copy gets a new id and the name with " (copy)" appended, and keeps the text, parent
        // and target; the original keeps its name.
        assertNotEquals(query.getId(), copy.getId());
        var stored = FolderRegistry.INSTANCE.findById(copy.getId());
        assertEquals("Named Cy (copy)", stored.getName());
        assertEquals(query.getQueryText(), stored.getQueryText());
        assertEquals(query.getParentId(), stored.getParentId());
        assertEquals("people", stored.getTarget().getCollectionName());
        assertEquals("Named Cy", FolderRegistry.INSTANCE.findById(query.getId()).getName());
        Tree tree = manager.queryTargetController.getTree();
        assertTrue(w.waitFor(() -> find(tree, "Named Cy (copy)") != null, 5000), "copy not listed");
        // The selection must have moved to the copy.
        assertEquals("Named Cy (copy)", selected(manager).getName());
    }
}
