package t3.eldanex.gui;

import static app.eldanex.gui.StandInWindow.after;
import static app.eldanex.gui.StandInWindow.click;
import static app.eldanex.gui.StandInWindow.describe;
import static app.eldanex.gui.StandInWindow.find;
import static app.eldanex.gui.StandInWindow.findAll;
import static app.eldanex.gui.StandInWindow.press;
import static app.eldanex.gui.StandInWindow.toolItem;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.bson.types.Binary;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.DBRef;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import app.eldanex.gui.StandInWindow;
import app.utils.Clipboard2;
import app.utils.docsview.CollectionView;
import app.utils.docsview.CopyFormat;
import app.utils.docsview.DocsViewPanel;
import app.utils.document.FieldNode;
import app.utils.document.DocumentField;
import t3.mcp.tabs.TabContext;
import t3.mcp.tabs.TabFilter;
import t3.mcp.tabs.TabFolderHost;
import t3.mcp.tabs.TabKind;
import t3.utils.command.CommandBuilder;
import t3.utils.nodes.DocumentLocation;

/** Issue 7: the collection tab the window opens on a collection of the MongoDB stand-in. */
class CollectionTabTest {

    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void openWindow() throws Exception {
        w = StandInWindow.openInTempHome();
    }

    private static MongoCollection<Document> collection(String name, int count) {
        MongoCollection<Document> collection = w.connection.getDatabase("shop").getCollection(name);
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
    private static CollectionViewer open(String name) {
        CollectionViewer tab = w.window.openTab(new DocumentLocation(w.connection, "shop", name, null), "connectionTree");
        assertNotNull(tab);
        assertTrue(w.waitFor(() -> shown(tab) != null, 5000), "first page shown");
        return tab;
    }

    private static CollectionView collectionView(Control tab) {
        return find((Composite) tab, CollectionView.class, v -> true);
    }

    private static DocsViewPanel view(Control tab) {
        return find((Composite) tab, DocsViewPanel.class, v -> true);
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
        assertTrue(w.waitFor(() -> activeTab() instanceof CollectionViewer t && shown(t) != null && shown(t).size() == 50, 5000),
                "a double-click in the tree opens the collection tab");
        CollectionViewer tab = (CollectionViewer) activeTab();

        click(toolItem(tab, "Show next page of results"));
        assertTrue(w.waitFor(() -> shown(tab).size() == 10, 5000), "second page holds the last 10");
        assertEquals(50, ids(tab).get(0));
        click(toolItem(tab, "Show previous page of results"));
        assertTrue(w.waitFor(() -> shown(tab).size() == 50, 5000));

        click(toolItem(tab, "Table View"));
        assertTrue(view(tab).isTableView());
        click(toolItem(tab, "JSON View"));
        assertTrue(view(tab).isJsonView());
        click(toolItem(tab, "Tree View"));
        assertTrue(view(tab).isTreeView());

        after(tab, "Projection", Text.class).setText("{\"kind\": 0}");
        after(tab, "Sort", Text.class).setText("{\"n\": -1}");
        after(tab, "Skip", Text.class).setText("1");
        after(tab, "Limit", Text.class).setText("3");
        Text query = after(tab, "Query", Text.class);
        query.setText("{\"kind\": \"even\"}");
        query.notifyListeners(SWT.DefaultSelection, new Event());
        w.pump();
        // the query runs in the tab it was typed in (issue 34)
        assertTrue(w.waitFor(() -> ids(tab).equals(List.of(56, 54, 52)), 5000), "shown: " + shown(tab));
        assertSame(tab, activeTab(), "no second tab");
        assertFalse(shown(tab).get(0).containsKey("kind"), "projection applied");
    }

    /** Selects the document with the _id (or one of its fields) in the tree, as a click does. */
    private static Control select(CollectionViewer tab, Object id, String field) {
        DocsViewPanel view = view(tab);
        DocumentField document = null;
        for (Object candidate : view.getDocuments().getFields()) {
            if (id.equals(CommandBuilder.toDocument((DocumentField) candidate).get("_id"))) {
                document = (DocumentField) candidate;
            }
        }
        assertNotNull(document, "document " + id + " shown");
        FieldNode node = document;
        for (String name : field == null ? new String[0] : field.split("\\.")) {
            node = node.getChild(name);
        }
        view.select(node);
        w.pump();
        return view.getTreeView().getTreeControl();
    }

    /** Shows the menu (as a right click or a click in the menu bar does) and chooses the item at the path of submenus. */
    private static void menu(Control control, String... path) {
        choose(control instanceof Shell shell && shell.getMenuBar() != null ? shell.getMenuBar() : control.getMenu(), path);
    }

    private static void choose(Menu menu, String... path) {
        assertNotNull(menu, "no menu for " + path[0]);
        menu.notifyListeners(SWT.Show, new Event());
        List<String> labels = new ArrayList<>();
        for (MenuItem item : menu.getItems()) {
            String label = item.getText().replace("&", "").split("\t")[0];
            labels.add(label);
            if (label.equals(path[0])) {
                assertTrue(item.isEnabled(), "menu item disabled: " + label);
                if (path.length > 1) {
                    choose(item.getMenu(), Arrays.copyOfRange(path, 1, path.length));
                } else {
                    item.notifyListeners(SWT.Selection, new Event());
                    w.pump();
                }
                return;
            }
        }
        throw new AssertionError("No menu item " + path[0] + " in " + labels);
    }

    /** The document JSON editor window, once it is open (it reads the document first). */
    private static Shell jsonEditor() {
        Shell[] editor = new Shell[1];
        assertTrue(w.waitFor(() -> (editor[0] = Arrays.stream(Display.getDefault().getShells())
                .filter(s -> s.getText().startsWith("Document JSON Editor")).findFirst().orElse(null)) != null, 5000));
        return editor[0];
    }

    private static void editor(Shell dialog, String json) {
        find(dialog, StyledText.class, t -> true).setText(json);
    }

    /** Job 5: a whole document edited as JSON from the context menu is stored as typed. */
    @Test
    void editsAWholeDocumentAsJson() {
        MongoCollection<Document> c = collection("json", 2);
        CollectionViewer tab = open("json");
        menu(select(tab, 1, null), "Document", "Edit Document (JSON)...");
        Shell editor = jsonEditor();
        assertTrue(find(editor, StyledText.class, t -> true).getText().contains("\"kind\""));
        editor(editor, "{\"_id\": 1, \"n\": {\"$numberLong\": \"7\"}, \"tags\": [\"a\"]}");
        press(editor, "Save");
        assertTrue(w.waitFor(() -> c.find(Filters.eq("_id", 1)).first().containsKey("tags"), 5000), "stored");
        Document stored = c.find(Filters.eq("_id", 1)).first();
        assertEquals(7L, stored.get("n"), "typed as Int64");
        assertEquals(List.of("a"), stored.get("tags"));
        assertFalse(stored.containsKey("kind"));
        assertTrue(w.waitFor(() -> shown(tab).stream().anyMatch(d -> Long.valueOf(7).equals(d.get("n"))), 5000), "tab refreshed");
    }

    /** Job 5: closing the JSON editor with unsaved edits asks first; "No" keeps the window and the edits. */
    @Test
    void closingTheJsonEditorWithUnsavedEditsAsksFirst() {
        collection("jsonclose", 2);
        CollectionViewer tab = open("jsonclose");
        menu(select(tab, 1, null), "Document", "Edit Document (JSON)...");
        Shell editor = jsonEditor();
        editor(editor, "{\"_id\": 1, \"n\": 5}");
        w.answering(editor::close, question -> press(question, "No"));
        assertFalse(editor.isDisposed(), "the editor stays open");
        assertTrue(find(editor, StyledText.class, t -> true).getText().contains("5"), "the edits are kept");
        w.answering(editor::close, question -> press(question, "Yes"));
        assertTrue(editor.isDisposed(), "closed once the edits are discarded");
    }

    /**
     * Job 6: insert from the main menu (invalid JSON refused with its message), delete the selected, update many by
     * the dialog.
     */
    @Test
    void insertsDeletesAndUpdatesDocuments() {
        MongoCollection<Document> c = collection("crud", 3);
        CollectionViewer tab = open("crud");
        Control tree = select(tab, 0, null);

        String[] refusal = new String[1];
        w.answering(() -> menu(w.shell, "Collection", "Insert Document..."), dialog -> {
            editor(dialog, "{\"name\": }");
            press(dialog, "Add Document");
            assertFalse(dialog.isDisposed(), "invalid JSON is refused");
            refusal[0] = describe(dialog);
            editor(dialog, "[{\"_id\": 10, \"name\": \"new\"}, {\"_id\": 11}]");
            press(dialog, "Add Document");
        });
        assertTrue(refusal[0].matches("(?s).*at line 1, col \\d+.*"), refusal[0]);
        assertTrue(w.waitFor(() -> c.countDocuments() == 5, 5000), "both inserted (in the background)");
        assertEquals("new", c.find(Filters.eq("_id", 10)).first().get("name"));
        // the view drops a delete asked while an operation runs: the next step waits until it is idle
        assertTrue(w.waitFor(() -> shown(tab).size() == 5 && !collectionView(tab).isBusy(), 5000));

        Control tree2 = select(tab, 0, null);
        w.answering(() -> menu(tree2, "Document", "Delete Document..."), dialog -> press(dialog, "Delete"));
        assertTrue(w.waitFor(() -> c.find(Filters.eq("_id", 0)).first() == null, 5000), "deleted on the server");
        assertTrue(w.waitFor(() -> !collectionView(tab).isBusy() && !ids(tab).contains(0), 5000), "read again");

        w.answering(() -> menu(tree2, "Update Dialog..."), dialog -> {
            after(dialog, "Filter:", Text.class).setText("{\"kind\": \"odd\"}");
            Shell d = dialog;
            findAll(d, Text.class, t -> true).get(1).setText("{\"$set\": {\"flag\": true}}");
            click(find(d, org.eclipse.swt.widgets.Button.class, b -> b.getText().startsWith("Update all")));
            press(dialog, "Update");
        }, info -> press(info, "OK"));
        assertEquals(1, c.countDocuments(Filters.eq("flag", true)));
        assertTrue(w.waitFor(() -> !collectionView(tab).isBusy(), 5000), "the view is usable again after the update");
    }

    /** Job 7: copy the selected document, paste documents from the clipboard. */
    @Test
    void copiesAndPastesDocuments() {
        MongoCollection<Document> c = collection("clip", 2);
        CollectionViewer tab = open("clip");
        Control tree = select(tab, 1, null);
        menu(tree, "Copy", "Copy Document");
        assertTrue(w.waitFor(() -> !collectionView(tab).isBusy(), 5000), "copied in the background");
        assertEquals(1, Document.parse(Clipboard2.readText()).get("_id"));

        Clipboard2.copyText("{\"_id\": 20, \"p\": 1}\n{\"_id\": 21, \"p\": 2}");
        w.answering(() -> menu(tree, "Paste Document(s)..."), dialog -> press(dialog, "OK"),
                done -> press(done, "Refresh View"));
        assertEquals(2, c.countDocuments(Filters.exists("p")));
        assertTrue(w.waitFor(() -> shown(tab).size() == 4, 5000));
    }

    /** Issue 66: a paste that drops the collection first reads the clipboard first; invalid JSON leaves the collection. */
    @Test
    void pasteOfInvalidJsonKeepsTheCollectionItWouldDrop() {
        MongoCollection<Document> c = collection("keep", 2);
        CollectionViewer tab = open("keep");
        Clipboard2.copyText("{\"_id\": 20, \"p\": }");
        List<String> seen = w.withDialogs(() -> {
            collectionView(tab).importFromClipboard(t3.utils.export.ExportFormat.JSON_MONGO_SHELL,
                    t3.utils.export.InsertionMode.DROP_EXISTING_COLLECTION);
            w.waitFor(() -> !collectionView(tab).isBusy(), 5000);
        }, dialog -> press(dialog, "OK"));
        assertEquals(2, c.countDocuments(), seen::toString);
    }

    /** Issue 42: a document holding DBRefs (with and without a database) saved from the JSON editor, then pasted as copied. */
    @Test
    void savesAndPastesADocumentHoldingDbRefs() {
        MongoCollection<Document> c = w.connection.getDatabase("shop").getCollection("refs");
        c.insertOne(new Document("_id", 1).append("book", new DBRef("books", "b-12")).append("old", new DBRef("archive", "books", 7)));
        CollectionViewer tab = open("refs");
        menu(select(tab, 1, null), "Document", "Edit Document (JSON)...");
        Shell editor = jsonEditor();
        StyledText text = find(editor, StyledText.class, t -> true);
        text.setText(text.getText().replace("b-12", "b-13"));
        press(editor, "Save");
        assertTrue(w.waitFor(editor::isDisposed, 5000), () -> describe(editor));
        assertEquals(new DBRef("books", "b-13"), c.find().first().get("book"));
        assertEquals(new DBRef("archive", "books", 7), c.find().first().get("old"));

        menu(select(tab, 1, null), "Copy", "Copy Document");
        assertTrue(w.waitFor(() -> !collectionView(tab).isBusy(), 5000), "copied in the background");
        w.answering(() -> menu(select(tab, 1, null), "Paste Document(s)..."), dialog -> press(dialog, "OK"),
                done -> press(done, "Refresh View"));
        assertEquals(List.of(new DBRef("books", "b-13"), new DBRef("books", "b-13")), c.find().map(d -> d.get("book")).into(new ArrayList<>()));
    }

    /** Issue 34: a selected field (not a whole document) is copied by Copy > Copy Selected Items; so is an element. */
    @Test
    void copiesSelectedFields() {
        collection("fields", 2).insertOne(Document.parse("{_id: 2, tags: ['q', 'r'], info: {sizes: [1, 2]}}"));
        CollectionViewer tab = open("fields");
        menu(select(tab, 1, "kind"), "Copy", "Copy Selected Items");
        assertTrue(w.waitFor(() -> "odd".equals(Clipboard2.readText()), 5000), Clipboard2.readText());
        menu(select(tab, 2, "tags.1"), "Copy", "Copy Selected Items");
        assertTrue(w.waitFor(() -> "r".equals(Clipboard2.readText()), 5000), Clipboard2.readText());
    }

    /** Job 9: a DBRef field leads to a tab that shows the referenced document. */
    @Test
    void followsAReference() {
        w.connection.getDatabase("shop").getCollection("owners").insertMany(List.of(new Document("_id", 5).append("who", "ann"),
                new Document("_id", 6).append("who", "bob")));
        w.connection.getDatabase("shop").getCollection("pets").insertOne(new Document("_id", 1).append("owner", new DBRef("owners", 5)));
        CollectionViewer tab = open("pets");
        Control tree = select(tab, 1, "owner");
        menu(tree, "Follow Reference");
        assertTrue(w.waitFor(() -> activeTab() instanceof CollectionViewer t && t != tab && shown(t) != null && ids(t).equals(List.of(5)), 5000),
                "the owner is shown on its own");
        assertEquals("owners", ((CollectionViewer) activeTab()).getCollectionName());
    }

    /** Job 2: the status bar's count control counts the documents of the query. */
    @Test
    void countsTheDocuments() {
        collection("count", 7);
        CollectionViewer tab = open("count");
        Link count = find(tab, Link.class, l -> l.getText().contains("Count Documents"));
        assertTrue(count.isEnabled(), "count offered once the page is shown");
        count.notifyListeners(SWT.Selection, new Event());
        assertTrue(w.waitFor(() -> count.getText().startsWith("7 documents"), 5000), count.getText());
    }

    /**
     * Job 4: a field's value and type edited from the Field menu are stored with that type; so is a field of an
     * embedded object (issue 34).
     */
    @Test
    void editsAFieldsValueAndType() {
        MongoCollection<Document> c = collection("typed", 2);
        c.updateOne(Filters.eq("_id", 1), new Document("$set", new Document("addr", new Document("city", "Oslo"))));
        CollectionViewer tab = open("typed");
        editValue(tab, "n", "42");
        assertTrue(w.waitFor(() -> Long.valueOf(42).equals(c.find(Filters.eq("_id", 1)).first().get("n")), 5000),
                "stored as Int64: " + c.find(Filters.eq("_id", 1)).first());
        assertTrue(w.waitFor(() -> !collectionView(tab).isBusy(), 5000));
        editValue(tab, "addr.city", "7");
        assertTrue(w.waitFor(() -> Long.valueOf(7).equals(c.find(Filters.eq("_id", 1)).first().get("addr", Document.class).get("city")),
                5000), "stored as Int64: " + c.find(Filters.eq("_id", 1)).first());
    }

    /** Issue 48: a DBRef field and a DBRef element (with a database) edited from Edit Value / Type stay DBRefs. */
    @Test
    void editsADbRefValue() {
        MongoCollection<Document> c = w.connection.getDatabase("shop").getCollection("refedit");
        c.insertOne(new Document("_id", 1).append("book", new DBRef("books", "b-1")).append("old", List.of(new DBRef("archive", "books", 7))));
        CollectionViewer tab = open("refedit");
        for (String field : List.of("book", "old.0")) {
            w.answering(() -> menu(select(tab, 1, field), field.contains(".") ? "Array Element" : "Field", "Edit Value / Type..."), dialog -> {
                Text value = findAll(dialog, Text.class, t -> (t.getStyle() & SWT.MULTI) != 0).get(0);
                value.setText(value.getText().replace("b-1", "b-2").replace("7", "8"));
                press(dialog, "Update");
                assertTrue(dialog.isDisposed(), () -> describe(dialog));
            });
            assertTrue(w.waitFor(() -> !collectionView(tab).isBusy(), 5000));
        }
        assertTrue(w.waitFor(() -> new Document("_id", 1).append("book", new DBRef("books", "b-2"))
                .append("old", List.of(new DBRef("archive", "books", 8))).equals(c.find().first()), 5000), () -> "" + c.find().first());
    }

    /** Issue 62: removing one element of an array keeps the array's other null elements. */
    @Test
    void removingAnArrayElementKeepsTheOtherNulls() {
        MongoCollection<Document> c = w.connection.getDatabase("shop").getCollection("nulls");
        c.insertOne(new Document("_id", 1).append("tags", Arrays.asList("a", null, "b", null)));
        CollectionViewer tab = open("nulls");
        w.answering(() -> menu(select(tab, 1, "tags.2"), "Array Element", "Remove Element..."), dialog -> press(dialog, "OK"));
        assertTrue(w.waitFor(() -> c.find().first().getList("tags", Object.class).size() < 4, 5000), "removed on the server");
        assertEquals(Arrays.asList("a", null, null), c.find().first().get("tags"));
    }

    private static void editValue(CollectionViewer tab, String field, String int64) {
        Control tree = select(tab, 1, field);
        w.answering(() -> menu(tree, "Field", "Edit Value / Type..."), dialog -> {
            Combo type = find(dialog, Combo.class, t -> true);
            type.select(Arrays.asList(type.getItems()).indexOf("Int64"));
            type.notifyListeners(SWT.Selection, new Event());
            findAll(dialog, Text.class, t -> (t.getStyle() & SWT.MULTI) != 0).get(0).setText(int64);
            press(dialog, "Update");
        });
    }

    /**
     * Job 7: copying a document as CSV needs the Basic edition; in Community (no licence here) the menu tells so and
     * copies nothing. The text it copies once licensed: a header line and a line per document.
     */
    @Test
    void copiesADocumentAsCsvOnlyWhereTheEditionHasIt() {
        collection("csv", 2);
        CollectionViewer tab = open("csv");
        Clipboard2.copyText("before");
        String[] said = new String[1];
        w.answering(() -> menu(select(tab, 1, null), "Copy", "Copy Document as CSV"), dialog -> {
            said[0] = describe(dialog);
            press(dialog, "OK");
        });
        assertTrue(said[0].contains("Copy document as CSV is only available in"), said[0]);
        assertEquals("before", Clipboard2.readText());
        assertEquals("_id,n,kind\r\n1,1,odd\r\n", CopyFormat.CSV.format(view(tab).getSelectedDocuments(), true));
    }

    /** Job 8: a binary field saved to a file and loaded from another one (native file dialogs, typed into). */
    @Test
    void savesAndLoadsABinaryField() throws Exception {
        MongoCollection<Document> c = w.connection.getDatabase("shop").getCollection("files");
        c.insertOne(new Document("_id", 1).append("data", new Binary((byte) 0, "abc".getBytes())));
        CollectionViewer tab = open("files");
        Path folder = Files.createTempDirectory("binary");
        Path saved = folder.resolve("saved.bin");
        Control tree = select(tab, 1, "data");
        w.answering(() -> {
            typeIntoFileDialog(saved.toString(), false);
            menu(tree, "Field", "Save to File...");
        }, done -> press(done, "OK"));
        assertEquals("abc", Files.readString(saved));

        Path loaded = Files.writeString(folder.resolve("new.bin"), "xyz");
        Control tree2 = select(tab, 1, "data");
        typeIntoFileDialog(loaded.toString(), true);
        menu(tree2, "Field", "Load from File...");
        assertTrue(w.waitFor(() -> "xyz".equals(new String(c.find().first().get("data", Binary.class).getData())), 5000),
                "stored: " + c.find().first());
    }

    /**
     * Answers the next native file dialog as a user does: once the program hands the event loop to the dialog, the
     * path is typed into its name (or, opening, location: Ctrl+L) field and Enter pressed; again while it stays open,
     * at last Escape (the test then fails instead of waiting for ever).
     */
    private static void typeIntoFileDialog(String path, boolean open) {
        Display display = Display.getDefault();
        Runnable[] type = new Runnable[1];
        int[] tries = {0};
        type[0] = () -> {
            if (++tries[0] > 5) {
                keys(0, SWT.ESC);
                return;
            }
            if (open) {
                keys(SWT.CTRL, 'l');
            }
            display.timerExec(500, () -> {
                keys(SWT.CTRL, 'a');
                for (char ch : path.toCharArray()) {
                    keys(0, ch);
                }
                display.timerExec(500, () -> keys(0, '\r'));
            });
            display.timerExec(2000, type[0]);
        };
        Listener[] listeners = new Listener[2];
        listeners[0] = e -> display.timerExec(1000, type[0]);
        listeners[1] = e -> {
            display.timerExec(-1, type[0]);
            display.removeListener(SWT.PreExternalEventDispatch, listeners[0]);
            display.removeListener(SWT.PostExternalEventDispatch, listeners[1]);
        };
        display.addListener(SWT.PreExternalEventDispatch, listeners[0]);
        display.addListener(SWT.PostExternalEventDispatch, listeners[1]);
    }

    /** Presses the key (with the modifier held, if any) as the keyboard does. */
    private static void keys(int modifier, char character) {
        if (modifier != 0) {
            post(SWT.KeyDown, modifier, '\0');
        }
        int code = character == '\r' || character == SWT.ESC ? character : 0;
        post(SWT.KeyDown, code, character);
        post(SWT.KeyUp, code, character);
        if (modifier != 0) {
            post(SWT.KeyUp, modifier, '\0');
        }
    }

    private static void post(int type, int keyCode, char character) {
        Event event = new Event();
        event.type = type;
        event.keyCode = keyCode;
        event.character = character;
        Display.getDefault().post(event);
    }

    /** Job 3: in the table view the main menu's View > Step Into Column shows the embedded objects as rows. */
    @Test
    void stepsIntoAColumnFromTheViewMenu() {
        w.connection.getDatabase("shop").getCollection("nested").insertMany(List.of(
                Document.parse("{_id: 1, address: {city: 'Oslo', zip: '0150'}}"),
                Document.parse("{_id: 2, address: {city: 'Rome', zip: '00100'}}")));
        CollectionViewer tab = open("nested");
        click(toolItem(tab, "Table View"));
        try {
            stepIntoAddress(tab);
        } finally {
            // the view chosen is kept as the default of the next tabs
            click(toolItem(tab, "Tree View"));
        }
    }

    private static void stepIntoAddress(CollectionViewer tab) {
        Table table = view(tab).getTableView().getViewer().getTable();
        int column = Arrays.stream(table.getColumns()).map(TableColumn::getText).toList().indexOf("address");
        assertTrue(column > 0, "address column shown");
        table.setSelection(0);
        assertTrue(w.waitFor(() -> table.getItem(0).getBounds(column).width > 0, 5000), "table laid out");
        Rectangle cell = table.getItem(0).getBounds(column);
        Event down = new Event();
        down.x = cell.x + cell.width / 2;
        down.y = cell.y + cell.height / 2;
        down.button = 1;
        table.notifyListeners(SWT.MouseDown, down);
        w.pump();
        menu(w.shell, "View", "Step Into Column");
        List<String> columns = Arrays.stream(table.getColumns()).map(TableColumn::getText).toList();
        assertTrue(columns.contains("city") && columns.contains("zip"), columns.toString());
        assertTrue(view(tab).getTableView().canStepOut());
    }

    /**
     * The collection tab is a document tab: the AI helper's tab list (MCP) shows it, and closing it asks only while a
     * document edit is unsaved.
     */
    @Test
    void isListedForTheAiHelperAndAsksBeforeClosingOnlyOverUnsavedEdits() {
        TabFolderHost.install(w.window.getTabFolder());
        collection("listed", 1);
        CollectionViewer tab = open("listed");
        assertTrue(((List<?>) TabFilter.visibleTabs()).stream().map(TabContext.class::cast)
                .anyMatch(t -> t.kind() == TabKind.COLLECTION_VIEWER && "shop.listed".equals(t.extraContent())));
        assertTrue(tab.confirmClose(), "nothing unsaved: no question");

        menu(select(tab, 0, null), "Document", "Edit Document (JSON)...");
        Shell editor = jsonEditor();
        editor(editor, "{\"_id\": 0, \"n\": 5}");
        boolean[] closes = {true};
        w.answering(() -> closes[0] = tab.confirmClose(), question -> press(question, "No"));
        assertFalse(closes[0], "an unsaved edit keeps the tab open when the user says no");
        press(editor, "Save");
        assertTrue(w.waitFor(editor::isDisposed, 5000), "saved and closed");
        assertTrue(tab.confirmClose(), "saved: no question");
    }

    /** View > Table View / Tree View in the main menu switch the active collection tab's view. */
    @Test
    void switchesTheViewFromTheMainMenu() {
        collection("menuview", 1);
        CollectionViewer tab = open("menuview");
        menu(w.shell, "View", "Table View");
        try {
            assertTrue(view(tab).isTableView(), "table shown");
        } finally {
            menu(w.shell, "View", "Tree View");
        }
        assertTrue(view(tab).isTreeView());
    }

    /** Job 3 (the part the tab offers): Refresh in the context menu reads the page again from the server. */
    @Test
    void refreshesTheView() {
        MongoCollection<Document> c = collection("refresh", 2);
        CollectionViewer tab = open("refresh");
        c.insertOne(new Document("_id", 99));
        assertEquals(2, shown(tab).size());
        menu(view(tab).getTreeView().getTreeControl(), "Refresh View");
        assertTrue(w.waitFor(() -> ids(tab).contains(99), 5000));
    }
}
