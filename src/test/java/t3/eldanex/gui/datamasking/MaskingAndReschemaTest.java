package t3.eldanex.gui.datamasking;

import static app.eldanex.gui.StandInWindow.find;
import static app.eldanex.gui.StandInWindow.nth;
import static app.eldanex.gui.StandInWindow.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.bson.Document;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.ChildFieldAction;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTab;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldNode;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingTree;
import t3.eldanex.gui.reschema.ReschemaTab;
import t3.tasks.ReschemaJob;
import task.model.DataMaskingJob;

/**
 * Issue 17: the data masking and reschema tabs, opened as DataTabManager opens them once the licence allows the
 * feature, against the MongoDB stand-in.
 */
class MaskingAndReschemaTest {

    @BeforeAll
    static void home() throws Exception {
        StandInWindow.useTempHome();
    }

    /** Mask a collection into a target: masked fields changed by their rule, others untouched; undo takes a rule back. */
    @Test
    void maskIntoTargetWithUndo() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            var db = w.connection.getDatabase("shop");
            db.getCollection("people").insertMany(List.of(
                    Document.parse("{_id: 1, name: 'Ann', email: 'ann@example.org', age: 30}"),
                    Document.parse("{_id: 2, name: 'Bob', email: 'bob@example.org', age: 40}")));
            DataMaskingJob job = new DataMaskingJob("Data Masking people");
            job.setSourceConnectionId(w.connection.getId());
            job.setSource("shop", "people");
            job.getSettings().setConnectionId(w.connection.getId());
            // the target as "Change target..." leaves it
            job.setTarget("shop", "people_masked");
            var tabs = w.window.getTabFolder();
            var item = tabs.createTab(tabs.getActiveContainer());
            DataMaskingTab tab = DataMaskingTab.create(tabs.getActiveContainer(), item, w.connection.getId(), job);
            item.setControl(tab);
            tabs.addTab(item);
            MaskingTree tree = tab.getFieldTree();
            assertTrue(w.waitFor(() -> tree.getRootNode() != null && tree.getRootNode().getChild("email") != null, 5000));

            // what choosing a rule in the tree's Masking column does
            choose(tree, tree.getRootNode().getChild("email"), ChildFieldAction.REDACT);
            choose(tree, tree.getRootNode().getChild("name"), ChildFieldAction.HASH);
            press(tab, "Undo");
            assertEquals(ChildFieldAction.KEEP, tree.getRootNode().getChild("name").getChildAction());
            assertEquals(ChildFieldAction.REDACT, tree.getRootNode().getChild("email").getChildAction());

            w.withDialogs(() -> press(tab, "Run"));
            var masked = db.getCollection("people_masked");
            assertTrue(w.waitFor(() -> masked.countDocuments() == 2, 5000));
            assertEquals(Document.parse("{_id: 1, name: 'Ann', email: '***', age: 30}"), masked.find(new Document("_id", 1)).first());
            assertEquals(Document.parse("{_id: 2, name: 'Bob', email: '***', age: 40}"), masked.find(new Document("_id", 2)).first());
            assertEquals("ann@example.org", db.getCollection("people").find(new Document("_id", 1)).first().getString("email"));
        }
    }

    /** Reschema: an array extracted into a foreign collection gives two collections whose keys match. */
    @Test
    void reschemaExtractsArrayIntoForeignCollection() {
        try (StandInWindow w = StandInWindow.open()) {
            var db = w.connection.getDatabase("shop");
            db.getCollection("orders").insertMany(List.of(
                    Document.parse("{_id: 1, customer: 'Ann', lines: [{sku: 'pen', n: 2}, {sku: 'ink', n: 1}]}"),
                    Document.parse("{_id: 2, customer: 'Bob', lines: [{sku: 'pad', n: 5}]}")));
            // as TabActions.newJob makes it for the collection selected in the tree
            ReschemaJob job = new ReschemaJob("Reschema");
            job.setSource(w.connection.getId(), "shop", "orders");
            var tabs = w.window.getTabFolder();
            var item = tabs.createTab(tabs.getActiveContainer());
            ReschemaTab tab = ReschemaTab.create(tabs.getActiveContainer(), item, job);
            item.setControl(tab);
            tabs.addTab(item);
            nth(tab, Text.class, 3).setText("orders2");
            w.withDialogs(() -> press(tab, "Extract array..."), dialog -> {
                nth(dialog, Text.class, 0).setText("lines");
                nth(dialog, Text.class, 1).setText("order_lines");
                nth(dialog, Text.class, 2).setText("yes");
                press(dialog, "OK");
            });
            w.withDialogs(() -> {
                press(tab, "Run");
                w.waitFor(() -> db.getCollection("orders2").countDocuments() == 2
                        && db.getCollection("order_lines").countDocuments() == 3, 8000);
            });
            List<Document> orders = db.getCollection("orders2").find().into(new ArrayList<>());
            List<Document> lines = db.getCollection("order_lines").find().into(new ArrayList<>());
            assertEquals(2, orders.size(), orders.toString());
            assertEquals(3, lines.size(), lines.toString());
            List<Object> keys = new ArrayList<>();
            orders.forEach(order -> keys.addAll(order.getList("lines", Object.class)));
            assertEquals(3, keys.size(), orders.toString());
            // each element is replaced in its order by the key its extracted document carries
            assertEquals(keys.stream().sorted().toList(), lines.stream().map(l -> (Object) l.get("lines_foreignKey"))
                    .sorted().toList());
            Document pen = lines.stream().filter(l -> "pen".equals(((Document) l.get("extractedValue")).get("sku")))
                    .findFirst().orElseThrow();
            assertTrue(orders.get(0).getList("lines", Object.class).contains(pen.get("lines_foreignKey")), orders.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static void choose(MaskingTree tree, FieldNode node, ChildFieldAction action) throws Exception {
        var field = MaskingTree.class.getDeclaredField("ruleListener");
        field.setAccessible(true);
        ((BiConsumer<FieldNode, ChildFieldAction>) field.get(tree)).accept(node, action);
    }
}
