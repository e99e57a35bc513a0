/*
 * Drives the Data Compare & Sync tab from start to finish against the connection opened by
 * StandInWindow. A pair is formed by staging a drag from the source tree and dropping it on the
 * target tree. The comparison is started as the Run button would start it, and the buttons of the
 * results view bring the target in line with the source. The set is then saved and read back
 * through a second TaskRegistry. The other tests check that Run with no pairs is refused, that a
 * target collection selects its row, and that a Cancel on the warning for more than 20 pairs stops
 * the run. Widgets are found with the StandInWindow helpers and by reflection.
 */
package app.compare.ui;

import static app.eldanex.gui.StandInWindow.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.DataTabManager;
import app.eldanex.gui.StandInWindow;
import app.utils.DragDataSource;
import app.utils.DragDataStore;
import app.utils.AppDirectories;
import t3.compare.ui.ComparisonDefinition;
import t3.utils.export.model.ComparisonSet;
import t3.utils.swt.tabs.ProgressHost;
import t3.utils.tree.CollectionTarget;
import t3.tasks.TaskRegistry;
import task.model.DataCompareTask;

/** Issue 19: Data Compare & Sync against the MongoDB stand-in. */
class CompareAndSyncTest {

    @BeforeAll
    static void home() throws Exception {
        StandInWindow.useTempHome();
    }

    @Test
    void pairCompareAndSync() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            var db = w.connection.getDatabase("shop");
            // left holds _id 1, 2, 3 and right holds 1, 2 (with a changed to 20) and 4, so the
            // result must have one identical pair (_id 1), one differing pair (_id 2), one
            // source-only document (_id 3) and one target-only document (_id 4).
            db.getCollection("left").insertMany(List.of(Document.parse("{_id: 1, a: 1}"), Document.parse("{_id: 2, a: 2}"),
                    Document.parse("{_id: 3, a: 3}")));
            db.getCollection("right").insertMany(List.of(Document.parse("{_id: 1, a: 1}"), Document.parse("{_id: 2, a: 20}"),
                    Document.parse("{_id: 4, a: 4}")));

            ComparisonDefinition definition = new ComparisonDefinition();
            // Both sides use the same connection, and the pair is formed later from two
            // collections of the one database.
            definition.setSourceIds(List.of(w.connection.getId()));
            definition.setTargetIds(List.of(w.connection.getId()));
            DataCompareTask task = new DataCompareTask("Data Compare & Sync", new ComparisonSet(definition));
            DataTabManager.getInstance().openCompareSync(w.window.getTabFolder(), task);
            ComparisonTabView view = find(w.shell, ComparisonTabView.class, v -> true);
            assertNotNull(view);
            // The connection lists fill after the tab opens, so the test waits up to 5 seconds
            // before it looks in the trees.
            assertTrue(w.waitFor(() -> view.sourceConnections.size() == 1 && view.targetConnections.size() == 1, 5000));

            // drag the source collection onto the target collection
            TreeViewer sourceTree = viewer(view, "sourceTree");
            TreeViewer targetTree = viewer(view, "targetTree");
            // Expanding four levels creates the tree items down to the collections, because node()
            // searches only the items the SWT tree holds.
            sourceTree.expandToLevel(4);
            targetTree.expandToLevel(4);
            CollectionTarget left = w.window.getTreePanel().findContainer(w.connection, "shop").findCollection("left");
            CollectionTarget right = w.window.getTreePanel().findContainer(w.connection, "shop").findCollection("right");
            sourceTree.setSelection(new StructuredSelection(node(sourceTree, "left")), true);
            // Imitates the start of a drag: the nodes given by view::selectedItems are staged
            // under DragDataStore.TREE_NODES, and then performDrop is called on the target node
            // without any real pointer gesture.
            new DragDataSource(DragDataStore.TREE_NODES, view::selectedItems).stageData();
            assertTrue(view.performDrop(node(targetTree, "right")));
            // One drop must yield exactly one comparison in the set.
            assertEquals(1, view.comparisonSet.getSet().getComparisons().size());

            // run it (what the Run button does once the licence allows the feature)
            w.window.getDataEvents().start(new ArrayList<>(view.sourceConnections), new ArrayList<>(view.targetConnections),
                    view.comparisonSet.getSet(), ProgressHost.forShell(w.shell));
            CompareResultsView results = find(w.shell, CompareResultsView.class, v -> true);
            assertNotNull(results);
            // the listener's status comes first; the result tabs are built when Compare is enabled again
            assertTrue(w.waitFor(() -> "Comparison finished".equals(results.statusLabel.getText())
                    && results.compareButton.isEnabled(), 5000),
                    results.statusLabel.getText());
            assertEquals(1, results.result.getIdenticalPairs().size());
            assertEquals(1, results.result.getDifferingPairs().size());
            assertEquals(1, results.result.getSourceOnlyValues().size());
            assertEquals(1, results.result.getTargetOnlyValues().size());
            // The two CollectionTarget lookups are checked only for being present, which means the
            // tree panel must know both collections.
            assertTrue(left != null && right != null);

            // sync: each tab's button makes the target like the source
            sync(w, results, "Copy to target", () -> results.result.getDifferingPairs().isEmpty());
            sync(w, results, "Copy to target", () -> results.result.getSourceOnlyValues().isEmpty());
            sync(w, results, "Delete from target", () -> results.result.getTargetOnlyValues().isEmpty());
            assertEquals(3, results.result.getIdenticalPairs().size());
            // Comparing the full documents of both collections shows that the database itself
            // changed, not only the result model.
            assertEquals(db.getCollection("left").find().into(new ArrayList<>()),
                    db.getCollection("right").find().into(new ArrayList<>()));

            // save it as a task (what Save does once the licence allows tasks) and read it back
            DataCompareTask saved = new DataCompareTask("nightly", view.comparisonSet.copy());
            TaskRegistry.getInstance().save(saved, null);
            // The TaskRegistry constructor that takes a Path is not reachable from here, so
            // reflection builds a second registry over the same tasks.xml. Finding the task
            // through it shows that the task was written to the file and not only held by the
            // singleton.
            var constructor = TaskRegistry.class.getDeclaredConstructor(java.nio.file.Path.class);
            constructor.setAccessible(true);
            TaskRegistry reread = constructor.newInstance(AppDirectories.resolveAppDataFile("tasks.xml"));
            DataCompareTask loaded = (DataCompareTask) reread.find(saved.getId(), null);
            assertEquals("nightly", loaded.getName());
            assertEquals(1, loaded.getComparisonSet().getPairs().size());
            // The description names each pair as database.collection -> database.collection, and
            // trim drops the whitespace around it.
            assertEquals("shop.left -> shop.right", loaded.getComparisonSet().getDescription().trim());
        }
    }

    /** Run with no collection pairs is refused before anything is compared. */
    @Test
    void runWithoutPairsIsRefused() {
        try (StandInWindow w = StandInWindow.open()) {
            ComparisonTabView view = openEmpty(w);
            // withDialogs gives back the text of every dialog shown while the Run item's Selection
            // event runs, and exactly one message is expected.
            List<String> seen = w.withDialogs(() -> runItem(view).notifyListeners(SWT.Selection, new Event()));
            assertEquals(1, seen.size(), seen.toString());
            assertTrue(seen.get(0).contains("You must define at least one comparison."), seen.get(0));
            // No job reaching the job runner shows that the refusal comes before anything is
            // queued.
            assertEquals(0, w.window.getJobRunner().getJobs().size());
        }
    }

    /** A dragged pair shows in the table; selecting its target collection selects the row, another collection doesn't. */
    @Test
    void targetTreeSelectionPicksItsRow() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            var db = w.connection.getDatabase("shop");
            db.getCollection("left").insertOne(Document.parse("{_id: 1}"));
            db.getCollection("right").insertOne(Document.parse("{_id: 1}"));
            ComparisonTabView view = openEmpty(w);
            TreeViewer sourceTree = viewer(view, "sourceTree");
            TreeViewer targetTree = viewer(view, "targetTree");
            sourceTree.expandToLevel(4);
            targetTree.expandToLevel(4);
            sourceTree.setSelection(new StructuredSelection(node(sourceTree, "left")), true);
            new DragDataSource(DragDataStore.TREE_NODES, view::selectedItems).stageData();
            assertTrue(view.performDrop(node(targetTree, "right")));
            // The row is the comparison object itself, and the table selection is compared with it
            // below.
            Object row = view.comparisonSet.getSet().getComparisons().get(0);
            assertEquals(1, view.comparisonTable.getItemCount());

            // The table selection is cleared first, so any row selected afterwards can only have
            // been selected through the target tree.
            view.comparisonViewer.setSelection(StructuredSelection.EMPTY);
            // left also shows in the target tree but is the target of no pair, so selecting it
            // must leave the table unselected.
            targetTree.setSelection(new StructuredSelection(node(targetTree, "left")), true);
            assertTrue(view.comparisonViewer.getStructuredSelection().isEmpty());
            targetTree.setSelection(new StructuredSelection(node(targetTree, "right")), true);
            assertEquals(row, view.comparisonViewer.getStructuredSelection().getFirstElement());
        }
    }

    /** A task comparing more than 20 pairs warns before it runs; declining runs nothing. */
    @Test
    void manyPairsWarnBeforeRunning() throws Exception {
        // No StandInWindow is opened here; a bare shell is enough to be the parent of the warning
        // dialog.
        StandInWindow.useTempHome();
        var shell = new org.eclipse.swt.widgets.Shell(org.eclipse.swt.widgets.Display.getDefault());
        try {
            ComparisonDefinition definition = new ComparisonDefinition();
            java.util.UUID id = java.util.UUID.randomUUID();
            // 21 pairs is one more than the 20 at which the warning begins.
            for (int i = 0; i < 21; i++) {
                // All pairs use one random connection id and empty JSON on both sides; only the
                // collection names a0..a20 and b0..b20 differ.
                definition.getPairs().add(new app.diff.row.TreeDiffRow(new app.evnorio.DiffRowBase(
                        new app.evnorio.DiffRecord(id, "shop", "a" + i, "{}", "{}"),
                        new app.evnorio.DiffRecord(id, "shop", "b" + i, "{}", "{}"), true, new app.evnorio.FieldFilters(),
                        t3.compare.model.FieldMode.ALL_FIELDS, new app.evnorio.FieldFilters(), new app.evnorio.FieldFilters())));
            }
            DataCompareTask task = new DataCompareTask("many", new ComparisonSet(definition));
            List<String> seen = new ArrayList<>();
            boolean[] confirmed = {true};
            var display = shell.getDisplay();
            // The answer is put on a display timer before confirmExecution is called, so it can
            // run while the dialog is open. Every 100 ms it looks for a visible shell whose parent
            // is the test shell, records its text and presses Cancel.
            Runnable answer = new Runnable() {
                int tries;

                @Override
                public void run() {
                    for (var open : display.getShells()) {
                        if (open.getParent() == shell && open.isVisible()) {
                            seen.add(StandInWindow.describe(open));
                            StandInWindow.press(open, "Cancel");
                            return;
                        }
                    }
                    // Stops after 100 tries, about ten seconds. If no dialog ever appears, seen
                    // stays empty and the assertion below fails.
                    if (++tries < 100) {
                        display.timerExec(100, this);
                    }
                }
            };
            display.timerExec(100, answer);
            // Cancel must make confirmExecution return false.
            confirmed[0] = task.confirmExecution(shell);
            assertTrue(!confirmed[0]);
            assertTrue(seen.size() == 1 && seen.get(0).contains("You're about to compare 21 collection pairs at once"),
                    seen.toString());
        } finally {
            shell.dispose();
        }
    }

    /** A new Data Compare & Sync tab with the stand-in connection on both sides, once both are connected. */
    private static ComparisonTabView openEmpty(StandInWindow w) {
        ComparisonDefinition definition = new ComparisonDefinition();
        definition.setSourceIds(List.of(w.connection.getId()));
        definition.setTargetIds(List.of(w.connection.getId()));
        DataTabManager.getInstance().openCompareSync(w.window.getTabFolder(),
                new DataCompareTask("Data Compare & Sync", new ComparisonSet(definition)));
        ComparisonTabView view = find(w.shell, ComparisonTabView.class, v -> true);
        assertTrue(w.waitFor(() -> view.sourceConnections.size() == 1 && view.targetConnections.size() == 1, 5000));
        return view;
    }

    private static ToolItem runItem(ComparisonTabView view) {
        List<ToolBar> bars = new ArrayList<>();
        // nth returns null past the last toolbar, which ends the loop. All toolbars are gathered
        // first and then searched by the tooltip of the Run item.
        for (int i = 0; StandInWindow.nth(view, ToolBar.class, i) != null; i++) {
            bars.add(StandInWindow.nth(view, ToolBar.class, i));
        }
        for (ToolBar bar : bars) {
            for (ToolItem item : bar.getItems()) {
                if ("Run the task now".equals(item.getToolTipText())) {
                    return item;
                }
            }
        }
        throw new AssertionError("No Run item");
    }

    private static void sync(StandInWindow w, CompareResultsView results, String button, BooleanSupplier done) {
        // The second handler answers Yes to the confirmation that the result button raises.
        w.withDialogs(() -> StandInWindow.press(results, button), confirm -> StandInWindow.press(confirm, "Yes"));
        // The done condition makes the wait last until the result model shows this particular
        // sync, not only until the status comes back and Compare is enabled.
        assertTrue(w.waitFor(() -> "Comparison finished".equals(results.statusLabel.getText())
                && results.compareButton.isEnabled() && done.getAsBoolean(), 5000),
                results.statusLabel.getText());
    }

    /** The tree node named name (a collection) in the viewer. */
    private static Object node(TreeViewer viewer, String name) {
        // Searches items at every depth, but only the items already created, which is why the
        // callers expand the trees first.
        for (org.eclipse.swt.widgets.TreeItem item : items(viewer.getTree().getItems())) {
            // Only CollectionTarget data can match, so a database node of the same name is passed
            // over.
            if (item.getData() instanceof CollectionTarget c && c.getName().equals(name)) {
                return c;
            }
        }
        throw new AssertionError("No node " + name);
    }

    /**
     * Depth-first, with each parent placed before its children.
     */
    private static List<org.eclipse.swt.widgets.TreeItem> items(org.eclipse.swt.widgets.TreeItem[] top) {
        List<org.eclipse.swt.widgets.TreeItem> all = new ArrayList<>();
        for (var item : top) {
            all.add(item);
            all.addAll(items(item.getItems()));
        }
        return all;
    }

    private static TreeViewer viewer(ComparisonTabView view, String field) throws Exception {
        // The trees are private fields of the view, so they are read by reflection; a renamed
        // field fails with NoSuchFieldException.
        var f = ComparisonTabView.class.getDeclaredField(field);
        f.setAccessible(true);
        return (TreeViewer) f.get(view);
    }
}
