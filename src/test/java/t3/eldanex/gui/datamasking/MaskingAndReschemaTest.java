package t3.eldanex.gui.datamasking;

import static app.eldanex.gui.StandInWindow.find;
import static app.eldanex.gui.StandInWindow.nth;
import static app.eldanex.gui.StandInWindow.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import app.utils.document.FieldType;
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
        // Runs once for the class, before any window opens, so every test's window works against
        // the same temporary home.
        StandInWindow.useTempHome();
    }

    /** Mask a collection into a target: masked fields changed by their rule, others untouched; undo takes a rule back. */
    @Test
    void maskIntoTargetWithUndo() throws Exception {
        // The window is closed by try-with-resources even when an assertion fails, so the next
        // test starts with a window of its own.
        try (StandInWindow w = StandInWindow.open()) {
            var db = w.connection.getDatabase("shop");
            // Two documents, so the run must mask more than the first one; age is never given a
            // rule and must come through unchanged.
            db.getCollection("people").insertMany(List.of(
                    Document.parse("{_id: 1, name: 'Ann', email: 'ann@example.org', age: 30}"),
                    Document.parse("{_id: 2, name: 'Bob', email: 'bob@example.org', age: 40}")));
            DataMaskingJob job = new DataMaskingJob("Data Masking people");
            job.setSourceConnectionId(w.connection.getId());
            job.setSource("shop", "people");
            // The settings point at the same connection as the source, so the masked copy lands
            // beside the source in shop.
            job.getSettings().setConnectionId(w.connection.getId());
            // the target as "Change target..." leaves it
            job.setTarget("shop", "people_masked");
            var tabs = w.window.getTabFolder();
            var item = tabs.createTab(tabs.getActiveContainer());
            // The control is set on the item before addTab, so the folder receives a tab that is
            // already built.
            DataMaskingTab tab = DataMaskingTab.create(tabs.getActiveContainer(), item, w.connection.getId(), job);
            item.setControl(tab);
            tabs.addTab(item);
            MaskingTree tree = tab.getFieldTree();
            // The field tree fills in only after the source has been read; without this wait
            // getChild would return null and choose would fail. Five seconds at most.
            assertTrue(w.waitFor(() -> tree.getRootNode() != null && tree.getRootNode().getChild("email") != null, 5000));

            // what choosing a rule in the tree's Masking column does
            choose(tree, tree.getRootNode().getChild("email"), ChildFieldAction.REDACT);
            choose(tree, tree.getRootNode().getChild("name"), ChildFieldAction.HASH);
            // Undo takes back only the most recent rule, HASH on name, so name falls back to KEEP
            // while email keeps REDACT.
            press(tab, "Undo");
            assertEquals(ChildFieldAction.KEEP, tree.getRootNode().getChild("name").getChildAction());
            assertEquals(ChildFieldAction.REDACT, tree.getRootNode().getChild("email").getChildAction());

            // withDialogs closes any window the run opens, so pressing Run cannot block the test
            // on a modal dialog.
            w.withDialogs(() -> press(tab, "Run"));
            var masked = db.getCollection("people_masked");
            // The run writes in the background, so the test waits until both masked documents are
            // there.
            assertTrue(w.waitFor(() -> masked.countDocuments() == 2, 5000));
            // REDACT replaced the whole email with three asterisks; name is unchanged because its
            // hash was undone, and age never had a rule.
            assertEquals(Document.parse("{_id: 1, name: 'Ann', email: '***', age: 30}"), masked.find(new Document("_id", 1)).first());
            assertEquals(Document.parse("{_id: 2, name: 'Bob', email: '***', age: 40}"), masked.find(new Document("_id", 2)).first());
            // The source collection still holds the original address, so the masking wrote only to
            // the target.
            assertEquals("ann@example.org", db.getCollection("people").find(new Document("_id", 1)).first().getString("email"));
        }
    }

    /** A job saved with another target connection writes into the connection then picked in the Target combo. */
    @Test
    void targetConnectionPickedInTheComboIsWrittenTo() throws Exception {
        try (StandInWindow w = StandInWindow.open(); standin.mongo.MongoStandIn other = standin.mongo.MongoStandIn.start()) {
            app.utils.connman.ConnectionConfig saved = StandInWindow.config(other);
            // Saving the configuration gives it an id the job can refer to and puts it among the
            // connections the Target combo offers.
            app.utils.connman.ConnectionManager.getInstance().save(saved);
            var db = w.connection.getDatabase("shop");
            db.getCollection("people").insertOne(Document.parse("{_id: 1, name: 'Ann', email: 'ann@example.org'}"));
            DataMaskingJob job = new DataMaskingJob("Data Masking people");
            job.setSourceConnectionId(w.connection.getId());
            job.setSource("shop", "people");
            // Both the settings connection and the target connection start on the other server, so
            // only the combo choice below can send the output to the window's own server.
            job.getSettings().setConnectionId(saved.getId());
            job.getSettings().setTargetConnectionId(saved.getId());
            job.setTarget("shop", "people_masked");
            var tabs = w.window.getTabFolder();
            var item = tabs.createTab(tabs.getActiveContainer());
            DataMaskingTab tab = DataMaskingTab.create(tabs.getActiveContainer(), item, w.connection.getId(), job);
            item.setControl(tab);
            tabs.addTab(item);
            MaskingTree tree = tab.getFieldTree();
            assertTrue(w.waitFor(() -> tree.getRootNode() != null && tree.getRootNode().getChild("email") != null, 5000));
            choose(tree, tree.getRootNode().getChild("email"), ChildFieldAction.REDACT);

            // The Target combo is the tab's second Combo. The window's connection is picked by its
            // display name, and the Selection event is sent by hand because a programmatic select
            // sends no event in SWT.
            Combo target = nth(tab, Combo.class, 1);
            target.select(target.indexOf(w.connection.getConfig().getDisplayName()));
            target.notifyListeners(SWT.Selection, new Event());
            w.withDialogs(() -> press(tab, "Run"));
            var masked = db.getCollection("people_masked");
            // The count is read on the window's own server: one document there shows that the
            // combo choice won over the saved target id.
            assertTrue(w.waitFor(() -> masked.countDocuments() == 1, 5000), "nothing written to the picked connection");
            assertEquals("***", masked.find().first().getString("email"));
        }
    }

    /** The shop database with two orders holding arrays of lines. */
    private static com.mongodb.client.MongoDatabase orders(StandInWindow w) {
        // Two orders holding three line elements between them (2 + 1); the extract and unwind
        // tests count their output from this.
        var db = w.connection.getDatabase("shop");
        db.getCollection("orders").insertMany(List.of(
                Document.parse("{_id: 1, customer: 'Ann', lines: [{sku: 'pen', n: 2}, {sku: 'ink', n: 1}]}"),
                Document.parse("{_id: 2, customer: 'Bob', lines: [{sku: 'pad', n: 5}]}")));
        return db;
    }

    /** Reschema: an array extracted into a foreign collection gives two collections whose keys match. */
    @Test
    void reschemaExtractsArrayIntoForeignCollection() {
        try (StandInWindow w = StandInWindow.open()) {
            var db = orders(w);
            ReschemaTab tab = reschemaTab(w, "orders", "orders2");
            // The dialog's texts are filled by position: the array path, the name of the foreign
            // collection, and a third field given "yes".
            w.withDialogs(() -> press(tab, "Extract array..."), dialog -> {
                nth(dialog, Text.class, 0).setText("lines");
                nth(dialog, Text.class, 1).setText("order_lines");
                nth(dialog, Text.class, 2).setText("yes");
                press(dialog, "OK");
            });
            // Done when orders2 holds both orders and order_lines holds one document per element:
            // 2 + 1 = 3.
            run(w, tab, () -> db.getCollection("orders2").countDocuments() == 2
                    && db.getCollection("order_lines").countDocuments() == 3);
            List<Document> orders = db.getCollection("orders2").find().into(new ArrayList<>());
            List<Document> lines = db.getCollection("order_lines").find().into(new ArrayList<>());
            assertEquals(2, orders.size(), orders.toString());
            assertEquals(3, lines.size(), lines.toString());
            List<Object> keys = new ArrayList<>();
            // Gathers whatever each order's lines array now holds; after extraction these are
            // keys, three in all.
            orders.forEach(order -> keys.addAll(order.getList("lines", Object.class)));
            assertEquals(3, keys.size(), orders.toString());
            // each element is replaced in its order by the key its extracted document carries
            assertEquals(keys.stream().sorted().toList(), lines.stream().map(l -> (Object) l.get("lines_foreignKey"))
                    .sorted().toList());
            // Each extracted document keeps the original element under extractedValue; the element
            // whose sku is pen is looked up there.
            Document pen = lines.stream().filter(l -> "pen".equals(((Document) l.get("extractedValue")).get("sku")))
                    .findFirst().orElseThrow();
            // The pen element belonged to the order with _id 1, read first here, so that order's
            // array must contain the pen document's key.
            assertTrue(orders.get(0).getList("lines", Object.class).contains(pen.get("lines_foreignKey")), orders.toString());
        }
    }

    /** Extract array: elements that convert to numbers are still replaced by their keys; a document without the array is kept. */
    @Test
    void extractArrayOfNumberTextsAndADocumentWithoutIt() {
        try (StandInWindow w = StandInWindow.open()) {
            var db = w.connection.getDatabase("shop");
            // Post 1 holds an array of two number texts; post 2 has no tags field at all.
            db.getCollection("posts").insertMany(List.of(Document.parse("{_id: 1, tags: ['5', '7']}"),
                    Document.parse("{_id: 2, title: 'none'}")));
            ReschemaTab tab = reschemaTab(w, "posts", "posts2");
            w.withDialogs(() -> press(tab, "Extract array..."), dialog -> {
                nth(dialog, Text.class, 0).setText("tags");
                nth(dialog, Text.class, 1).setText("post_tags");
                nth(dialog, Text.class, 2).setText("yes");
                press(dialog, "OK");
            });
            var posts = db.getCollection("posts2");
            // Done at two posts and two tag documents, since only post 1 contributes elements.
            run(w, tab, () -> posts.countDocuments() == 2 && db.getCollection("post_tags").countDocuments() == 2);
            // run ignores the result of its wait, so the count is checked again; a run that
            // stopped at the post without tags fails here with its message.
            assertEquals(2, posts.countDocuments(), "the run stopped");
            // The elements of post 1 are now the keys 0 and 1, not the converted numbers 5 and 7.
            assertEquals(List.of(0, 1), posts.find(new Document("_id", 1)).first().getList("tags", Object.class));
            // The post without the array is written to the target with its other fields intact.
            assertEquals("none", posts.find(new Document("_id", 2)).first().getString("title"));
        }
    }

    /**
     * Change source and $lookup (the transfer wizard opened from the reschema tab): a $lookup stage joins the related
     * collection into each document; after a change of source the task reads the new source collection.
     */
    @Test
    void lookupJoinsRelatedCollectionAndChangeSourceReadsTheNewOne() {
        try (StandInWindow w = StandInWindow.open()) {
            var db = w.connection.getDatabase("shop");
            db.getCollection("sales").insertMany(List.of(Document.parse("{_id: 1, customer: 'c1'}"),
                    Document.parse("{_id: 2, customer: 'c2'}")));
            // sales2025 has a single sale, so after the change of source the target's count drops
            // from 2 to 1.
            db.getCollection("sales2025").insertOne(Document.parse("{_id: 7, customer: 'c2'}"));
            db.getCollection("customers").insertMany(List.of(Document.parse("{_id: 'c1', name: 'Ann'}"),
                    Document.parse("{_id: 'c2', name: 'Bob'}")));
            w.selectCollection("shop", "customers");
            ReschemaTab tab = reschemaTab(w, "sales", "sales_joined");

            // Wizard pages in order: the first Next leaves the opening page, customers is picked,
            // two more Next presses follow, and then the visible text holding "_id" is set to
            // customer, so each sale's customer is matched against a customer's _id.
            w.withDialogs(() -> press(tab, "Add $lookup..."), wizard -> {
                press(wizard, "Next >");
                pick(wizard, "customers");
                press(wizard, "Next >");
                press(wizard, "Next >");
                Text local = find(wizard, Text.class, t -> t.isVisible() && t.getText().equals("_id"));
                local.setText("customer");
                press(wizard, "Finish");
            });
            var joined = db.getCollection("sales_joined");
            run(w, tab, () -> joined.countDocuments() == 2);
            // The joined field is named after the related collection and holds an array of the
            // matching customers.
            assertEquals(Document.parse("{_id: 1, customer: 'c1', customers: [{_id: 'c1', name: 'Ann'}]}"),
                    joined.find(new Document("_id", 1)).first());

            // The change of source keeps the $lookup stage; only sales2025 is picked as the new
            // source.
            w.withDialogs(() -> press(tab, "Change source..."), wizard -> {
                press(wizard, "Next >");
                pick(wizard, "sales2025");
                press(wizard, "Next >");
                press(wizard, "Finish");
            });
            // The wait ends at exactly one document, and the assertion reads the whole collection,
            // so the two documents of the earlier run are gone from the target.
            run(w, tab, () -> joined.countDocuments() == 1);
            assertEquals(List.of(Document.parse("{_id: 7, customer: 'c2', customers: [{_id: 'c2', name: 'Bob'}]}")),
                    joined.find().into(new ArrayList<>()));
        }
    }

    /**
     * Add field (issue 20's AddFieldDialog, where the reschema tab uses it): a blank typed field, and a field taken
     * from the source's schema tree (the source scanned as its scan options say); a name the documents already have
     * is refused. The reshaped documents carry both fields.
     */
    @Test
    void addBlankOrSourceField() {
        try (StandInWindow w = StandInWindow.open()) {
            // One person with address.city and one without an address, so the source field is
            // missing in one document.
            w.connection.getDatabase("shop").getCollection("people").insertMany(List.of(
                    Document.parse("{name: 'Ann', address: {city: 'Oslo'}}"), Document.parse("{name: 'Cid'}")));
            ReschemaTab tab = reschemaTab(w, "people", "people2");
            // Records whether OK is enabled after each name is typed.
            List<Boolean> okEnabled = new ArrayList<>();
            w.withDialogs(() -> press(tab, "Add field..."), dialog -> {
                Button ok = find(dialog, Button.class, b -> b.getText().equals(IDialogConstants.OK_LABEL));
                // "name" already exists in the documents, so OK must be disabled; "score" is new,
                // so OK is enabled. The recorded states are [false, true].
                nth(dialog, Text.class, 0).setText("name");
                okEnabled.add(ok.isEnabled());
                nth(dialog, Text.class, 0).setText("score");
                okEnabled.add(ok.isEnabled());
                Combo type = nth(dialog, Combo.class, 0);
                // The type is chosen by the description of NUMBER_INT.
                type.select(type.indexOf(FieldType.NUMBER_INT.getDescription()));
                press(dialog, "OK");
            });
            assertEquals(List.of(false, true), okEnabled);
            w.withDialogs(() -> press(tab, "Add field..."), dialog -> {
                // This button switches the dialog to taking the new field from the source's schema
                // tree.
                press(dialog, "Add new field from reschema source:");
                nth(dialog, Text.class, 0).setText("town");
                Tree fields = nth(dialog, Tree.class, 0);
                // The address node's first child is the only field under address, city; the
                // Selection event is sent by hand because setSelection notifies no listener.
                TreeItem address = List.of(fields.getItems()).stream().filter(i -> i.getText().equals("address"))
                        .findFirst().orElseThrow();
                fields.setSelection(address.getItem(0));
                fields.notifyListeners(SWT.Selection, new Event());
                press(dialog, "OK");
            });
            var people2 = w.connection.getDatabase("shop").getCollection("people2");
            run(w, tab, () -> people2.countDocuments() == 2);
            Document ann = people2.find(new Document("name", "Ann")).first();
            // town holds address.city for the person who has it; score is only checked for
            // presence, since the blank field's value is not asserted.
            assertEquals("Oslo", ann.getString("town"));
            assertTrue(ann.containsKey("score"), ann.toJson());
            // The person without an address ends up with no town value: get returns null whether
            // the key is absent or holds null.
            assertNull(people2.find(new Document("name", "Cid")).first().get("town"));
        }
    }

    /** Unwind: one document per element of the array, the element at the array's path; arrays in sub-documents kept. */
    @Test
    void unwindGivesOneDocumentPerElement() {
        try (StandInWindow w = StandInWindow.open()) {
            var db = orders(w);
            // A third order with one line and an array nested in info, which must not be unwound.
            db.getCollection("orders").insertOne(
                    Document.parse("{_id: 3, customer: 'Cid', lines: [{sku: 'q', n: 1}], info: {sizes: [1, 2]}}"));
            ReschemaTab tab = reschemaTab(w, "orders", "order_lines");
            w.withDialogs(() -> press(tab, "Unwind..."), dialog -> {
                nth(dialog, Text.class, 0).setText("lines");
                press(dialog, "OK");
            });
            var lines = db.getCollection("order_lines");
            // One output document per element: 2 + 1 + 1 = 4.
            run(w, tab, () -> lines.countDocuments() == 4);
            // Each output pairs a customer with a single line document; sorting makes the check
            // independent of the order in which the documents are read.
            assertEquals(List.of("Ann {\"sku\": \"ink\", \"n\": 1}", "Ann {\"sku\": \"pen\", \"n\": 2}",
                    "Bob {\"sku\": \"pad\", \"n\": 5}", "Cid {\"sku\": \"q\", \"n\": 1}"), lines.find()
                    .map(d -> d.getString("customer") + " " + d.get("lines", Document.class).toJson()).into(new ArrayList<>()).stream().sorted().toList());
            // info.sizes keeps its two elements, so only the named path was unwound.
            assertEquals(List.of(1, 2), lines.find(new Document("customer", "Cid")).first()
                    .getEmbedded(List.of("info", "sizes"), List.class));
        }
    }

    /** A reschema run that fails (a change of _id that makes the keys equal) shows its error. */
    @Test
    void failedRunShowsItsError() {
        try (StandInWindow w = StandInWindow.open()) {
            w.connection.getDatabase("shop").getCollection("people").insertMany(List.of(
                    Document.parse("{_id: 1, name: 'Ann'}"), Document.parse("{_id: 2, name: 'Bob'}")));
            ReschemaTab tab = reschemaTab(w, "people", "people2");
            // Converting _id to Bool makes the two keys equal, so the second insert into the
            // target fails.
            w.withDialogs(() -> press(tab, "Change type..."), dialog -> {
                nth(dialog, Text.class, 0).setText("_id");
                nth(dialog, Text.class, 1).setText("Bool");
                press(dialog, "OK");
            });
            // Waits until any visible window other than the main one appears; run returns the
            // texts of the windows that withDialogs closed.
            List<String> seen = run(w, tab,
                    () -> List.of(w.display.getShells()).stream().anyMatch(s -> s.isVisible() && s != w.shell));
            // The error shown carries the server's duplicate-key code E11000.
            assertTrue(seen.toString().contains("E11000"), seen.toString());
        }
    }

    /** Change type: the fallback for values that can't be converted is stored as the target type. */
    @Test
    void changeTypeFallbackHasTheTargetType() {
        try (StandInWindow w = StandInWindow.open()) {
            var db = w.connection.getDatabase("shop");
            // '12.5' converts to a double; 'n/a' does not, so it takes the fallback.
            db.getCollection("bills").insertMany(List.of(Document.parse("{_id: 1, total: '12.5'}"),
                    Document.parse("{_id: 2, total: 'n/a'}")));
            ReschemaTab tab = reschemaTab(w, "bills", "bills2");
            w.withDialogs(() -> press(tab, "Change type..."), dialog -> {
                nth(dialog, Text.class, 0).setText("total");
                nth(dialog, Text.class, 1).setText("Double");
                // The fallback is typed as the text "0".
                nth(dialog, Text.class, 2).setText("0");
                press(dialog, "OK");
            });
            var bills = db.getCollection("bills2");
            run(w, tab, () -> bills.countDocuments() == 2);
            // List equality compares Double with Integer strictly, so 0.0 only matches if the
            // fallback was stored as a double rather than as the text "0" or an int.
            assertEquals(List.of(12.5, 0.0), bills.find().map(d -> d.get("total")).into(new ArrayList<>()));
        }
    }

    /** Run on the tab, waiting (8 s at most) until done; the windows it opens are closed and returned. */
    private static List<String> run(StandInWindow w, Composite tab, BooleanSupplier done) {
        // Waiting inside withDialogs closes the windows the run opens while it is still running;
        // the result of waitFor is dropped, so callers check their condition again after the run.
        // Eight seconds at most.
        return w.withDialogs(() -> {
            press(tab, "Run");
            w.waitFor(done, 8000);
        });
    }

    /** The reschema tab of a task on a collection of shop (as TabActions.newJob makes it), with the target typed in. */
    private static ReschemaTab reschemaTab(StandInWindow w, String source, String target) {
        // The job gets only its source; the target is typed into the tab below.
        ReschemaJob job = new ReschemaJob("Reschema");
        job.setSource(w.connection.getId(), "shop", source);
        var tabs = w.window.getTabFolder();
        var item = tabs.createTab(tabs.getActiveContainer());
        ReschemaTab tab = ReschemaTab.create(tabs.getActiveContainer(), item, job);
        item.setControl(tab);
        tabs.addTab(item);
        // The target collection goes into the tab's fourth Text.
        nth(tab, Text.class, 3).setText(target);
        return tab;
    }

    /** Picks the collection of database shop in the wizard page's collection tree, as a click does. */
    private static void pick(Shell wizard, String collection) {
        // The first visible tree on the current wizard page; its first item's children are the
        // databases.
        Tree tree = find(wizard, Tree.class, Tree::isVisible);
        TreeItem database = List.of(tree.getItem(0).getItems()).stream().filter(i -> i.getText().equals("shop"))
                .findFirst().orElseThrow();
        // The database node is expanded before its collection items are read.
        StandInWindow.expand(database);
        TreeItem picked = List.of(database.getItems()).stream().filter(i -> i.getText().equals(collection))
                .findFirst().orElseThrow();
        tree.setSelection(picked);
        Event select = new Event();
        // The event carries the picked item, as a real click's event would.
        select.item = picked;
        tree.notifyListeners(SWT.Selection, select);
    }

    /**
     * Looks up the private ruleListener field by reflection and calls it with the node and the
     * rule; a renamed field makes getDeclaredField throw and the test fails.
     */
    @SuppressWarnings("unchecked")
    private static void choose(MaskingTree tree, FieldNode node, ChildFieldAction action) throws Exception {
        var field = MaskingTree.class.getDeclaredField("ruleListener");
        field.setAccessible(true);
        ((BiConsumer<FieldNode, ChildFieldAction>) field.get(tree)).accept(node, action);
    }
}
