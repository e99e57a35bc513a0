/*
 * Starts a MongoStandIn server, fills shop.people with 50 documents indexed on age, and checks the
 * stage tree that an ExplainPanel shows for two find filters. The helper explain builds a panel on
 * the caller's shell and waits for the plan to appear. It then flattens the tree depth first
 * through collect and disposes the panel, so one shell can serve several calls in turn. The server
 * and connection are shared statically by every test and closed after the last one.
 */
package t3.utils.explain.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import app.utils.connman.Connection;
import standin.mongo.MongoStandIn;
import t3.utils.explain.ExplainMode;
import t3.utils.query.model.FindQuery;
import t3.utils.query.model.QueryExplanation;

/** The visual explain plan of the collection tab's Explain tab, explaining queries on the stand-in. */
class ExplainPanelTest {

    /**
     * Set once in start and closed in stop; the connection is closed before the server it talks
     * to.
     */
    private static MongoStandIn server;
    private static Connection connection;

    @BeforeAll
    static void start() throws Exception {
        StandInWindow.useTempHome();
        server = MongoStandIn.start();
        connection = StandInWindow.connect("127.0.0.1", server.getPort());
        List<Document> people = new ArrayList<>();
        // Ages run from 0 to 49, so {age: 7} and {name: 'person 7'} each match exactly one
        // document, and a full scan covers all 50.
        for (int i = 0; i < 50; i++) {
            people.add(new Document("age", i).append("name", "person " + i));
        }
        connection.getDatabase("shop").getCollection("people").insertMany(people);
        // The age index is what makes {age: 7} plan as an index scan under a fetch, while name has
        // no index and falls back to a collection scan.
        connection.getDatabase("shop").getCollection("people").createIndex(new Document("age", 1));
    }

    @AfterAll
    static void stop() {
        connection.close();
        server.close();
    }

    /** Explains the filter in a panel and returns the titles of the stage tree, depth first. */
    private static List<String> explain(Shell shell, String filter, List<String> costs) throws Exception {
        ExplainPanel panel = new ExplainPanel(shell, ExplainPanelType.COLLECTION_TAB_BASE);
        shell.layout();
        FindQuery query = FindQuery.forNamespace(connection, "shop", "people").withQuery(filter, null, false);
        panel.setExplanation(new QueryExplanation(query), ExplainMode.EXECUTION_STATS);
        Tree tree = StandInWindow.find(panel, Tree.class, t -> true);
        // The plan fills in after setExplanation returns, so the display is pumped for up to ten
        // seconds until the tree has a root item; the test fails otherwise.
        assertTrue(StandInWindow.waitFor(shell.getDisplay(), () -> tree.getItemCount() > 0, 10_000), "no plan shown");
        List<String> titles = new ArrayList<>();
        collect(tree.getItems(), titles, costs);
        panel.dispose();
        return titles;
    }

    /**
     * Pre-order walk: a stage's title comes before its children's, which is why Fetch precedes
     * Index scan. Column 6 is collected into costs in the same order, so costs.get(i) belongs to
     * titles.get(i).
     */
    private static void collect(TreeItem[] items, List<String> titles, List<String> costs) {
        for (TreeItem item : items) {
            titles.add(item.getText(0));
            costs.add(item.getText(6));
            collect(item.getItems(), titles, costs);
        }
    }

    @Test
    void indexedFieldShowsIndexScanAndFetchUnindexedFieldShowsCollectionScan() throws Exception {
        Shell shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        try {
            List<String> costs = new ArrayList<>();
            assertEquals(List.of("Fetch", "Index scan"), explain(shell, "{age: 7}", costs));
            // the fetch reads one document: its estimate is the collection's average document size
            assertFalse(costs.get(0).isEmpty(), "no cost estimate from collStats");
            // costs accumulates across explain calls, so it is emptied to make index 0 the root of
            // the second plan.
            costs.clear();
            assertEquals(List.of("Collection scan"), explain(shell, "{name: 'person 7'}", costs));
            long avg = connection.getDatabase("shop").runCommand(new Document("collStats", "people"))
                    .get("avgObjSize", Number.class).longValue();
            // The scan estimate is the document count times avgObjSize, compared as text; for
            // example, an average of 40 bytes must show exactly "2000".
            assertEquals(String.valueOf(50 * avg), costs.get(0));
        } finally {
            shell.dispose();
        }
    }
}
