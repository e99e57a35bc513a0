/*
 * Exercises the search-index UI on one shared StandInWindow backed by MongoStandIn, and checks
 * each step against what the driver itself reports. The main test seeds documents so the add
 * dialog can suggest field names, then creates the index through that dialog. It opens a
 * SearchIndexTab on the same collection to select, view and drop the index, and after Refresh the
 * tree node's label must count it. A second test starts its own server with search switched off
 * and expects the tab's unavailable message. A third checks SearchAccessPolicy against a user
 * database, the admin database and an older server.
 */
package app.searchindex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.bson.Document;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoCollection;

import app.eldanex.gui.StandInWindow;
import standin.mongo.MongoStandIn;
import t3.utils.tree.CollectionTarget;

/**
 * Search indexes from the server tree's context menu (the "Search Indexes" node of a collection) on the stand-in:
 * add an AutoEmbed vector index through its dialog, list and refresh, view its details, drop it; and a deployment
 * without search.
 */
class SearchIndexTest {

    /**
     * JUnit closes this window after all tests, so every test shares it and its connection,
     * w.connection.
     */
    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void start() throws Exception {
        w = StandInWindow.openInTempHome();
    }

    /**
     * Reads index names straight from the driver rather than from the UI, so the assertions see
     * what the server actually holds.
     */
    private static List<String> names(MongoCollection<Document> collection) {
        List<String> names = new ArrayList<>();
        collection.listSearchIndexes().forEach(index -> names.add(index.getString("name")));
        return names;
    }

    @Test
    void vectorIndexIsCreatedListedShownAndDropped() {
        MongoCollection<Document> articles = w.connection.getDatabase("shop").getCollection("articles");
        // These two documents, each with title and description, are what the dialog samples; both
        // field names must then appear among its suggestions.
        articles.insertMany(List.of(new Document("title", "Tea").append("description", "Green tea from Japan"),
                new Document("title", "Coffee").append("description", "Dark roast")));
        SearchIndexCollection node = w.selectInTree(p -> p.findDatabase("shop").findCollection("articles").getSearchIndexes());
        CollectionTarget collection = node.getCollection();

        // "Add Search Index...": field names come from sampled documents; the first field row embeds "description"
        AtomicReference<List<String>> suggested = new AtomicReference<>();
        // withDialogs runs the menu action and hands each dialog that opens to the handler; it
        // returns one text per dialog seen, and the first must start with the title checked below.
        List<String> seen = w.withDialogs(() -> StandInWindow.contextMenu(w.window.getTreePanel().getTree(), "Add Search Index..."),
                dialog -> {
                    // The empty combo with a tooltip is taken as the first field row; its items
                    // arrive asynchronously from sampling, hence the wait before reading them.
                    Combo field = StandInWindow.find(dialog, Combo.class, c -> c.getToolTipText() != null && c.getText().isEmpty());
                    w.waitFor(() -> field.getItemCount() > 0, 10_000);
                    suggested.set(List.of(field.getItems()));
                    field.setText("description");
                    StandInWindow.press(dialog, "Create Index");
                });
        assertTrue(seen.get(0).startsWith("Create AutoEmbed Vector Search Index"), seen.toString());
        assertTrue(suggested.get().contains("description") && suggested.get().contains("title"), suggested.toString());
        // Creation is asynchronous, so this polls for up to 10 seconds until the server lists
        // exactly vector_index.
        assertTrue(w.waitFor(() -> names(articles).equals(List.of("vector_index")), 10_000), names(articles).toString());

        // The Optional from openSearchIndexes needs this unchecked cast to SearchIndexTab, and
        // orElseThrow fails the test if no tab opened.
        @SuppressWarnings("unchecked")
        SearchIndexTab tab = ((Optional<SearchIndexTab>) SearchIndexOpener.openSearchIndexes(collection)).orElseThrow();
        // Polls until the tab's list has loaded and its first row is selected, because the view
        // and drop actions below act on the selection.
        assertTrue(w.waitFor(() -> tab.hasSelection() || selectFirst(tab), 10_000), "index not listed in the tab");

        // "Refresh" on the tree node counts it
        StandInWindow.contextMenu(w.window.getTreePanel().getTree(), "Refresh");
        // The node's label must count the index: one index gives Search Indexes (1).
        assertTrue(w.waitFor(() -> node.getName().equals("Search Indexes (1)"), 10_000), node.getName());

        AtomicReference<String> details = new AtomicReference<>();
        w.withDialogs(tab::viewSelectedIndex, dialog -> {
            details.set(StandInWindow.describe(dialog));
            StandInWindow.press(dialog, "Close");
        });
        assertTrue(details.get().contains("vector_index") && details.get().contains("Type:"), details.get());

        w.withDialogs(tab::dropSelectedIndex, confirm -> StandInWindow.press(confirm, "Drop"));
        assertTrue(w.waitFor(() -> names(articles).isEmpty(), 10_000), names(articles).toString());
    }

    /**
     * Returns false while the tab has no tree with rows, which keeps waitFor polling.
     */
    private static boolean selectFirst(SearchIndexTab tab) {
        var tree = StandInWindow.find(tab, org.eclipse.swt.widgets.Tree.class, t -> t.getItemCount() > 0);
        if (tree == null) {
            return false;
        }
        tree.setSelection(tree.getItem(0));
        // Tree.setSelection changes the selection without sending a Selection event, so the event
        // is sent by hand for the tab to take up the selected row.
        tree.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
        return tab.hasSelection();
    }

    @Test
    void deploymentWithoutSearchShowsItIsUnavailable() throws Exception {
        // The property is set only around start and cleared in finally, so only this server starts
        // without search, even if start throws.
        System.setProperty("standin.mongo.search", "false");
        MongoStandIn plain;
        try {
            plain = MongoStandIn.start();
        } finally {
            System.clearProperty("standin.mongo.search");
        }
        var shell = new Shell(w.display);
        shell.setLayout(new FillLayout());
        var connection = StandInWindow.connect("127.0.0.1", plain.getPort());
        try {
            connection.getDatabase("shop").getCollection("articles").insertOne(new Document("title", "Tea"));
            SearchIndexTab tab = SearchIndexTab.create(shell, connection, "shop", "articles");
            // Only a label whose parent is visible counts; if the wait fails, the message lists
            // the text of every label in the tab.
            assertTrue(w.waitFor(() -> StandInWindow.find(tab, Label.class,
                    l -> l.getParent().getVisible() && l.getText().equals("Search indexes are not available on this deployment.")) != null,
                    10_000), () -> StandInWindow.findAll(tab, Label.class, l -> true).stream().map(Label::getText).toList().toString());
        } finally {
            shell.dispose();
            connection.close();
            plain.close();
        }
    }

    @Test
    void searchNeedsServer6011AndAUserDatabase() throws Exception {
        // On the shared connection, canSearchDatabase is true for the user database shop and false
        // for admin.
        assertTrue(app.search.index.SearchAccessPolicy.canSearchDatabase(w.connection, "shop"));
        assertFalse(app.search.index.SearchAccessPolicy.canSearchDatabase(w.connection, "admin"));
        // mongo-java-server's own backend reports an older server
        de.bwaldvogel.mongo.MongoServer old = new de.bwaldvogel.mongo.MongoServer(new de.bwaldvogel.mongo.backend.memory.MemoryBackend());
        var address = old.bind();
        var connection = StandInWindow.connect("127.0.0.1", address.getPort());
        try {
            assertFalse(app.search.index.SearchAccessPolicy.canSearchDatabase(connection, "shop"));
        } finally {
            connection.close();
            old.shutdownNow();
        }
    }
}
