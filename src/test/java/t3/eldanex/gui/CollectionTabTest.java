package t3.eldanex.gui;

import static app.eldanex.gui.MongoTabsFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.DBRef;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import app.eldanex.gui.MongoTabsFixture;
import app.utils.Clipboard2;
import app.utils.docsview.DocsViewPanel;
import app.utils.document.FieldNode;
import app.utils.document.DocumentField;
import t3.utils.command.CommandBuilder;
import t3.utils.nodes.DocumentLocation;

/** Issue 7: the collection tab the window opens on a collection of the MongoDB stand-in. */
class CollectionTabTest {

    private static MongoTabsFixture w;

    @BeforeAll
    static void openWindow() throws Exception {
        useTempHome();
        w = MongoTabsFixture.open();
    }

    @AfterAll
    static void closeWindow() {
        if (w != null) {
            w.close();
        }
    }

    private static MongoCollection<Document> collection(String name, int count) {
        MongoCollection<Document> collection = w.db("shop").getCollection(name);
        List<Document> documents = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            documents.add(new Document("_id", i).append("n", i).append("kind", i % 2 == 0 ? "even" : "odd"));
        }
        if (!documents.isEmpty()) {
            collection.insertMany(documents);
        }
        return collection;
    }

    /** Opens the tab as a double-click in the tree does, and waits for its first page. */
    private static LicenseTier open(String name) {
        LicenseTier tab = w.window.openTab(new DocumentLocation(w.connection, "shop", name, null), "connectionTree");
        assertNotNull(tab);
        assertTrue(waitFor(() -> shown(tab) != null, 5000), "first page shown");
        return tab;
    }

    private static DocsViewPanel view(Control tab) {
        return findOne(tab, DocsViewPanel.class, v -> true);
    }

    /** The documents the tab shows, or null before a result arrived. */
    private static List<Document> shown(Control tab) {
        if (view(tab).getDocuments() == null) {
            return null;
        }
        List<Document> documents = new ArrayList<>();
        for (Object field : view(tab).getDocuments().getFields()) {
            documents.add(CommandBuilder.toDocument((DocumentField) field));
        }
        return documents;
    }

    private static List<Object> ids(Control tab) {
        return shown(tab).stream().map(d -> d.get("_id")).toList();
    }

    private static Control activeTab() {
        return w.window.getTabFolder().getActiveContainer().getSelection().getControl();
    }

    /** Job 1: pages, the three views, and a query with filter, projection, sort, skip and limit. */
    @Test
    void pagesThroughDocumentsInTreeTableAndJsonWithAQuery() {
        collection("paging", 60);
        w.selectInTree(project -> project.findDatabase("shop").findCollection("paging"));
        w.openSelectedInTree();
        assertTrue(waitFor(() -> activeTab() instanceof LicenseTier t && shown(t) != null && shown(t).size() == 50, 5000),
                "a double-click in the tree opens the collection tab");
        LicenseTier tab = (LicenseTier) activeTab();

        click(button(tab, ">"));
        assertTrue(waitFor(() -> shown(tab).size() == 10, 5000), "second page holds the last 10");
        assertEquals(50, ids(tab).get(0));
        click(button(tab, "<"));
        assertTrue(waitFor(() -> shown(tab).size() == 50, 5000));

        click(toolItem(tab, "Table View"));
        assertTrue(view(tab).isTableView());
        click(toolItem(tab, "JSON View"));
        assertTrue(view(tab).isJsonView());
        click(toolItem(tab, "Tree View"));
        assertTrue(view(tab).isTreeView());

        field(tab, "Projection").setText("{\"kind\": 0}");
        field(tab, "Sort").setText("{\"n\": -1}");
        field(tab, "Skip").setText("1");
        field(tab, "Limit").setText("3");
        enter(field(tab, "Query"), "{\"kind\": \"even\"}");
        assertTrue(waitFor(() -> activeTab() instanceof ResultsPanel r && shown(r) != null && ids(r).equals(List.of(56, 54, 52)), 5000),
                "shown: " + shown(activeTab()));
        assertFalse(shown(activeTab()).get(0).containsKey("kind"), "projection applied");
    }

    /** Selects the document with the _id (or one of its fields) in the tree, as a click does. */
    private static Control select(LicenseTier tab, Object id, String field) {
        DocsViewPanel view = view(tab);
        DocumentField document = null;
        for (Object candidate : view.getDocuments().getFields()) {
            if (id.equals(CommandBuilder.toDocument((DocumentField) candidate).get("_id"))) {
                document = (DocumentField) candidate;
            }
        }
        assertNotNull(document, "document " + id + " shown");
        FieldNode node = field == null ? document : document.getChild(field);
        view.select(node);
        pump();
        return view.getTreeView().getTreeControl();
    }

    private static void editor(Shell dialog, String json) {
        findOne(dialog, StyledText.class, t -> true).setText(json);
    }

    /** Job 5: a whole document edited as JSON from the context menu is stored as typed. */
    @Test
    void editsAWholeDocumentAsJson() {
        MongoCollection<Document> c = collection("json", 2);
        LicenseTier tab = open("json");
        Control tree = select(tab, 1, null);
        answering(w.shell, () -> contextMenu(tree, "Edit Document (JSON)..."), dialog -> {
            assertTrue(findOne(dialog, StyledText.class, t -> true).getText().contains("\"kind\""));
            editor(dialog, "{\"_id\": 1, \"n\": {\"$numberLong\": \"7\"}, \"tags\": [\"a\"]}");
            press(dialog, "Add Document");
        });
        Document stored = c.find(Filters.eq("_id", 1)).first();
        assertEquals(7L, stored.get("n"), "typed as Int64");
        assertEquals(List.of("a"), stored.get("tags"));
        assertFalse(stored.containsKey("kind"));
        assertTrue(waitFor(() -> shown(tab).stream().anyMatch(d -> Long.valueOf(7).equals(d.get("n"))), 5000), "tab refreshed");
    }

    /** Job 6: insert (invalid JSON refused with its message), delete the selected, update many by the dialog. */
    @Test
    void insertsDeletesAndUpdatesDocuments() {
        MongoCollection<Document> c = collection("crud", 3);
        LicenseTier tab = open("crud");
        Control tree = select(tab, 0, null);

        String[] refusal = new String[1];
        answering(w.shell, () -> contextMenu(tree, "Insert Document..."), dialog -> {
            editor(dialog, "{\"name\": }");
            press(dialog, "Add Document");
            assertFalse(dialog.isDisposed(), "invalid JSON is refused");
            refusal[0] = message(dialog);
            editor(dialog, "[{\"_id\": 10, \"name\": \"new\"}, {\"_id\": 11}]");
            press(dialog, "Add Document");
        });
        assertTrue(refusal[0].matches("(?s).*at line 1, col \\d+.*"), refusal[0]);
        assertEquals("new", c.find(Filters.eq("_id", 10)).first().get("name"));
        assertEquals(5, c.countDocuments());
        assertTrue(waitFor(() -> shown(tab).size() == 5, 5000));

        Control tree2 = select(tab, 0, null);
        answering(w.shell, () -> contextMenu(tree2, "Delete Selected Documents..."), dialog -> press(dialog, "OK"));
        assertNull(c.find(Filters.eq("_id", 0)).first(), "deleted on the server");
        assertTrue(waitFor(() -> !ids(tab).contains(0), 5000));

        answering(w.shell, () -> contextMenu(tree2, "Update Dialog..."), dialog -> {
            field(dialog, "Filter:").setText("{\"kind\": \"odd\"}");
            Shell d = dialog;
            find(d, org.eclipse.swt.widgets.Text.class, t -> true).get(1).setText("{\"$set\": {\"flag\": true}}");
            click(findOne(d, org.eclipse.swt.widgets.Button.class, b -> b.getText().startsWith("Update all")));
            press(dialog, "Update");
        }, info -> press(info, "OK"));
        assertEquals(1, c.countDocuments(Filters.eq("flag", true)));
    }

    /** Job 7: copy the selected document, paste documents from the clipboard. */
    @Test
    void copiesAndPastesDocuments() {
        MongoCollection<Document> c = collection("clip", 2);
        LicenseTier tab = open("clip");
        Control tree = select(tab, 1, null);
        contextMenu(tree, "Copy Document(s)");
        assertEquals(1, Document.parse(Clipboard2.readText()).get("_id"));

        Clipboard2.copyText("{\"_id\": 20, \"p\": 1}\n{\"_id\": 21, \"p\": 2}");
        answering(w.shell, () -> contextMenu(tree, "Paste Document(s)..."), dialog -> press(dialog, "OK"));
        assertEquals(2, c.countDocuments(Filters.exists("p")));
        assertTrue(waitFor(() -> shown(tab).size() == 4, 5000));
    }

    /** Job 9: a DBRef field leads to a tab that shows the referenced document. */
    @Test
    void followsAReference() {
        w.db("shop").getCollection("owners").insertMany(List.of(new Document("_id", 5).append("who", "ann"),
                new Document("_id", 6).append("who", "bob")));
        w.db("shop").getCollection("pets").insertOne(new Document("_id", 1).append("owner", new DBRef("owners", 5)));
        LicenseTier tab = open("pets");
        Control tree = select(tab, 1, "owner");
        contextMenu(tree, "Follow Reference");
        assertTrue(waitFor(() -> activeTab() instanceof LicenseTier t && t != tab && shown(t) != null && ids(t).equals(List.of(5)), 5000),
                "the owner is shown on its own");
        assertEquals("owners", ((LicenseTier) activeTab()).getCollectionName());
    }

    /** Job 3 (the part the tab offers): Refresh in the context menu reads the page again from the server. */
    @Test
    void refreshesTheView() {
        MongoCollection<Document> c = collection("refresh", 2);
        LicenseTier tab = open("refresh");
        c.insertOne(new Document("_id", 99));
        assertEquals(2, shown(tab).size());
        contextMenu(view(tab).getTreeView().getTreeControl(), "Refresh");
        assertTrue(waitFor(() -> ids(tab).contains(99), 5000));
    }
}
