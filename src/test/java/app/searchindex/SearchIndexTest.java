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
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoCollection;

import standin.mongo.MongoStandIn;
import t3.utils.tree.CollectionTarget;
import testkit.StandInKit;

/**
 * Search indexes from the server tree's context menu (the "Search Indexes" node of a collection) on the stand-in:
 * add an AutoEmbed vector index through its dialog, list and refresh, view its details, drop it; and a deployment
 * without search.
 */
class SearchIndexTest {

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

    private static List<String> names(MongoCollection<Document> collection) {
        List<String> names = new ArrayList<>();
        collection.listSearchIndexes().forEach(index -> names.add(index.getString("name")));
        return names;
    }

    @Test
    void vectorIndexIsCreatedListedShownAndDropped() {
        MongoCollection<Document> articles = w.connection.getDatabase("shop").getCollection("articles");
        articles.insertMany(List.of(new Document("title", "Tea").append("description", "Green tea from Japan"),
                new Document("title", "Coffee").append("description", "Dark roast")));
        CollectionTarget collection = w.collection("shop", "articles");
        SearchIndexCollection node = collection.getSearchIndexes();
        w.select(node);

        // "Add Search Index...": field names come from sampled documents; the first field row embeds "description"
        AtomicReference<List<String>> suggested = new AtomicReference<>();
        StandInKit.whenShellOpens("Create AutoEmbed Vector Search Index", dialog -> {
            Combo field = StandInKit.find(dialog, Combo.class, c -> c.getToolTipText() != null && c.getText().isEmpty());
            StandInKit.when(() -> field.getItemCount() > 0, () -> {
                suggested.set(List.of(field.getItems()));
                field.setText("description");
                StandInKit.press(dialog, "Create Index");
            });
        });
        StandInKit.selectMenuItem(w.window.getTreePanel().getTree(), "Add Search Index...");
        assertTrue(suggested.get().contains("description") && suggested.get().contains("title"), suggested.toString());
        assertTrue(StandInKit.waitFor(() -> names(articles).equals(List.of("vector_index")), 10_000), names(articles).toString());

        @SuppressWarnings("unchecked")
        SearchIndexTab tab = ((Optional<SearchIndexTab>) SearchIndexOpener.openSearchIndexes(collection)).orElseThrow();
        assertTrue(StandInKit.waitFor(() -> tab.hasSelection() || selectFirst(tab), 10_000), "index not listed in the tab");

        // "Refresh" on the tree node counts it
        StandInKit.selectMenuItem(w.window.getTreePanel().getTree(), "Refresh");
        assertTrue(StandInKit.waitFor(() -> node.getName().equals("Search Indexes (1)"), 10_000), node.getName());

        AtomicReference<String> details = new AtomicReference<>();
        StandInKit.whenShellOpens("Search Index Details", dialog -> {
            details.set(StandInKit.labels(dialog));
            StandInKit.press(dialog, "Close");
        });
        tab.viewSelectedIndex();
        assertTrue(details.get().contains("vector_index") && details.get().contains("Type:"), details.get());

        StandInKit.whenShellOpens("Drop Search Index", confirm -> StandInKit.press(confirm, "Drop"));
        tab.dropSelectedIndex();
        assertTrue(StandInKit.waitFor(() -> names(articles).isEmpty(), 10_000), names(articles).toString());
    }

    private static boolean selectFirst(SearchIndexTab tab) {
        var tree = StandInKit.find(tab, org.eclipse.swt.widgets.Tree.class, t -> t.getItemCount() > 0);
        if (tree == null) {
            return false;
        }
        tree.setSelection(tree.getItem(0));
        tree.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
        return tab.hasSelection();
    }

    @Test
    void deploymentWithoutSearchShowsItIsUnavailable() throws Exception {
        System.setProperty("standin.mongo.search", "false");
        MongoStandIn plain;
        try {
            plain = MongoStandIn.start();
        } finally {
            System.clearProperty("standin.mongo.search");
        }
        var shell = StandInKit.shell();
        var connection = StandInKit.connect(plain);
        try {
            connection.getDatabase("shop").getCollection("articles").insertOne(new Document("title", "Tea"));
            SearchIndexTab tab = SearchIndexTab.create(shell, connection, "shop", "articles");
            assertTrue(StandInKit.waitFor(() -> StandInKit.find(tab, Label.class,
                    l -> l.getParent().getVisible() && l.getText().equals("Search indexes are not available on this deployment.")) != null,
                    10_000), StandInKit.labels(tab));
        } finally {
            shell.dispose();
            connection.close();
            plain.close();
        }
    }

    @Test
    void searchNeedsServer6011AndAUserDatabase() throws Exception {
        assertTrue(app.search.index.SearchAccessPolicy.canSearchDatabase(w.connection, "shop"));
        assertFalse(app.search.index.SearchAccessPolicy.canSearchDatabase(w.connection, "admin"));
        // mongo-java-server's own backend reports an older server
        de.bwaldvogel.mongo.MongoServer old = new de.bwaldvogel.mongo.MongoServer(new de.bwaldvogel.mongo.backend.memory.MemoryBackend());
        var address = old.bind();
        var connection = StandInKit.connectTo("127.0.0.1", address.getPort());
        try {
            assertFalse(app.search.index.SearchAccessPolicy.canSearchDatabase(connection, "shop"));
        } finally {
            connection.close();
            old.shutdownNow();
        }
    }
}
