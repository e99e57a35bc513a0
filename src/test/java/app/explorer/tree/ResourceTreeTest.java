/*
 * Checks the sidebar's resources tree. A query saved through FolderRegistry and the window's
 * connection must both appear as tree items, and the tree's context menu must open the Query
 * Manager. find searches the fully expanded tree by item text, and the test polls it because the
 * tree fills in only after the save and the window start.
 */
package app.explorer.tree;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.StandInWindow;
import t3.eldanex.gui.bookmark.BookmarkTab;
import t3.eldanex.gui.bookmark.SourceKind;
import t3.eldanex.gui.queries.SavedQuery;
import t3.eldanex.gui.store.FolderRegistry;

/** The sidebar's resources tree: connections and saved queries, and its context menu opening the Query Manager. */
class ResourceTreeTest {

    /**
     * One window for the class, opened once in a temporary home and closed by JUnit after the
     * tests.
     */
    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void start() throws Exception {
        w = StandInWindow.openInTempHome();
    }

    private static TreeItem find(Tree tree, String text) {
        // Pumps pending events first so that items added since the last call are present, then
        // expands every level and matches the exact text; returns null when nothing matches.
        w.pump();
        return StandInWindow.expandAll(tree.getItems()).stream().filter(i -> i.getText().equals(text)).findFirst().orElse(null);
    }

    @Test
    void listsConnectionsAndSavedQueriesAndOpensTheQueryManager() {
        SavedQuery query = FolderRegistry.newQuery("db.getCollection(\"people\").find({})", SourceKind.COLLECTION.getTypeId(),
                Instant.now());
        // The name set here is the text the test then looks for in the tree.
        query.setName("All people");
        // save returns whether it stored the query.
        assertTrue(FolderRegistry.save(query, false));

        ResourceTreePanel panel = StandInWindow.find(w.shell, ResourceTreePanel.class, p -> true);
        assertNotNull(panel, "no resources tree in the sidebar");
        Tree tree = StandInWindow.find(panel, Tree.class, t -> true);
        assertTrue(w.waitFor(() -> find(tree, "All people") != null, 10_000),
                () -> StandInWindow.expandAll(tree.getItems()).stream().map(TreeItem::getText).toList().toString());
        assertTrue(w.waitFor(() -> find(tree, w.connection.getDisplayName()) != null, 10_000),
                () -> StandInWindow.expandAll(tree.getItems()).stream().map(TreeItem::getText).toList().toString());

        TreeItem row = find(tree, "All people");
        tree.setSelection(row);
        // the manager asks for the licence when it selects its first folder: that prompt is declined
        Runnable stopDeclining = w.declineLicencePrompts();
        // stopDeclining runs in finally, so prompts stop being declined even if the menu action
        // throws, and later tests are unaffected.
        try {
            StandInWindow.contextMenu(tree, "Open Query Manager");
        } finally {
            stopDeclining.run();
        }
        // The Query Manager counts as opened when the window holds a pair for BookmarkTab.
        assertNotNull(AppWindow.getPairForClass(BookmarkTab.class), "Query Manager not opened");
    }
}
