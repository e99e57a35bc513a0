package t3.eldanex.mongodb.querybuilder;

import static app.eldanex.gui.StandInWindow.after;
import static app.eldanex.gui.StandInWindow.click;
import static app.eldanex.gui.StandInWindow.find;
import static app.eldanex.gui.StandInWindow.findAll;
import static app.eldanex.gui.StandInWindow.toolItem;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.DBRef;

import app.eldanex.gui.StandInWindow;
import app.utils.docsview.CollectionView;
import app.utils.docsview.DocsViewPanel;
import app.utils.document.DocumentField;
import t3.eldanex.gui.CollectionViewer;
import t3.utils.command.CommandBuilder;
import t3.utils.nodes.DocumentLocation;
import t3.eldanex.mongodb.query.builder.VisualQueryBuilder;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;

/** Issue 8: the visual query builder of the collection tab, and completion in the query bar. */
class VisualQueryBuilderTest {

    /**
     * Shared by all tests and closed after the last; each test uses a distinct collection name, so
     * their data never mix.
     */
    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void openWindow() throws Exception {
        w = StandInWindow.openInTempHome();
    }

    /** A collection of ten documents, opened in its tab as a double-click does; waits for the first page. */
    private static CollectionViewer open(String name) {
        List<Document> documents = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // n equals _id and kind is even for even ids, so {kind: 'even'} matches ids 0, 2, 4,
            // 6, 8.
            documents.add(new Document("_id", i).append("n", i).append("kind", i % 2 == 0 ? "even" : "odd"));
        }
        w.connection.getDatabase("shop").getCollection(name).insertMany(documents);
        CollectionViewer tab = w.window.openTab(new DocumentLocation(w.connection, "shop", name, null), "connectionTree");
        // Documents load after the tab opens, so the helper polls until all ten ids are shown.
        assertTrue(w.waitFor(() -> ids(tab) != null && ids(tab).size() == 10, 5000));
        return tab;
    }

    private static List<Object> ids(Composite tab) {
        // Takes the first DocsViewPanel in the tab; a null from getDocuments means no page is
        // loaded yet, which callers treat as not ready.
        DocsViewPanel view = find(tab, DocsViewPanel.class, v -> true);
        if (view.getDocuments() == null) {
            return null;
        }
        List<Object> ids = new ArrayList<>();
        for (Object field : view.getDocuments().getFields()) {
            // Each top-level field is one shown document; converting it back to a Document gives
            // its _id, so the list follows display order.
            ids.add(CommandBuilder.toDocument((DocumentField) field).get("_id"));
        }
        return ids;
    }

    /** Job 1: a condition row and a descending sort built in the builder; Run filters and sorts the tab. */
    @Test
    void buildsAQueryThatFiltersAndSortsTheCollectionTab() {
        CollectionViewer tab = open("built");
        // The toolbar item toggles the builder; the same click later hides it again.
        click(toolItem(tab, "Visual Query Builder"));
        QueryBuilderPanel builder = find(tab, QueryBuilderPanel.class, b -> true);
        assertTrue(builder.isVisible(), "builder shown");

        click(toolItem(builder, "Add condition"));
        FieldRow row = find(builder, FieldRow.class, r -> true);
        // Picks the row's first editable combo, the one without READ_ONLY, which takes the field
        // name.
        find(row, Combo.class, c -> (c.getStyle() & SWT.READ_ONLY) == 0).setText("kind");
        Text value = find(row, Text.class, t -> true);
        value.setText("even");
        // Modify is sent explicitly so the row's listener takes up the new value.
        value.notifyListeners(SWT.Modify, new Event());

        SortContainer sort = find(builder, SortContainer.class, s -> true);
        // A double-click with button 1 and count 2 on the sort box's body is what adds the sort
        // field filled in next.
        builder.getSortBox().body.notifyListeners(SWT.MouseDoubleClick, mouse());
        find(sort, Text.class, t -> true).setText("n");
        Combo direction = find(sort, Combo.class, c -> true);
        // Index 1 is taken as descending; in SWT, select sends no event, so Selection is sent by
        // hand.
        direction.select(1);
        direction.notifyListeners(SWT.Selection, new Event());
        w.pump();

        click(find(builder, Button.class, b -> b.getText().equals("Run")));
        // Even ids in descending n give 8, 6, 4, 2, 0; the failure message shows the query and
        // sort the tab received.
        assertTrue(w.waitFor(() -> List.of(8, 6, 4, 2, 0).equals(ids(tab)), 5000), "shown: " + ids(tab)
                + " query " + tab.getQueryText() + " sort " + tab.getSort());
        // Compared as parsed documents so spacing and quote style in the query text don't matter.
        assertEquals(Document.parse("{kind: 'even'}"), Document.parse(tab.getQueryText()));
    }

    private static Event mouse() {
        Event e = new Event();
        e.button = 1;
        e.count = 2;
        return e;
    }

    /**
     * Job 1, the value check: a number field dragged in from the results keeps its type; with its value
     * emptied the row is invalid, Run is disabled and a click on it leaves the tab's query alone.
     */
    @Test
    void anEmptyNumberValueBlocksRun() {
        CollectionViewer tab = open("empty");
        click(toolItem(tab, "Visual Query Builder"));
        QueryBuilderPanel builder = find(tab, QueryBuilderPanel.class, b -> true);
        click(toolItem(builder, "Add condition"));
        FieldRow row = find(builder, FieldRow.class, r -> true);
        DocsViewPanel view = find(tab, DocsViewPanel.class, v -> true);
        // Field n of the document at index 3, where n is 3, carries its numeric type into the row,
        // giving {n: 3}.
        row.applyField(((DocumentField) view.getDocuments().getFields().get(3)).getChild("n"));
        w.pump();
        assertEquals(Document.parse("{n: 3}"), Document.parse(builder.getFilterText()));

        Text value = find(row, Text.class, t -> true);
        value.setText("");
        value.notifyListeners(SWT.Modify, new Event());
        // Emptying the value leaves nothing to read as a number; the test polls until the row
        // reports itself invalid.
        assertTrue(w.waitFor(() -> row.isInvalid(), 3000), "empty number is invalid");
        assertFalse(find(builder, Button.class, b -> b.getText().equals("Run")).isEnabled());
        // The query text is captured so the click on the disabled Run can be shown to change
        // nothing.
        String before = tab.getQueryText();
        click(find(builder, Button.class, b -> b.getText().equals("Run")));
        assertEquals(before, tab.getQueryText());
    }

    /** Issue 34: a field dragged from the results tree onto the builder's drop area becomes a condition. */
    @Test
    void aFieldDraggedFromTheResultsBecomesACondition() throws Exception {
        CollectionViewer tab = open("dragged");
        click(toolItem(tab, "Visual Query Builder"));
        QueryBuilderPanel builder = find(tab, QueryBuilderPanel.class, b -> true);
        DocsViewPanel view = find(tab, DocsViewPanel.class, v -> true);
        // Selects kind of the document with _id 3, which is odd, so the dropped condition must
        // read {kind: 'odd'}.
        view.select(((DocumentField) view.getDocuments().getFields().get(3)).getChild("kind"));
        w.pump();
        // SWT keeps a control's DragSource under DND.DRAG_SOURCE_KEY; null here means the tree
        // offers no drag.
        DragSource source = (DragSource) view.getTreeView().getTreeControl().getData(DND.DRAG_SOURCE_KEY);
        assertNotNull(source, "the results tree is a drag source");
        Event drag = dndEvent(source, null);
        // The same event goes through DragStart and then DragSetData, so the source's listener
        // fills drag.data with the selection's text.
        source.notifyListeners(DND.DragStart, drag);
        source.notifyListeners(DND.DragSetData, drag);
        // The builder's ContextEntry is the drop area; its DropTarget is read from
        // DND.DROP_TARGET_KEY.
        DropTarget target = (DropTarget) find(builder, ContextEntry.class, e -> true).getData(DND.DROP_TARGET_KEY);
        // A fresh event carries the dragged text to the Drop listener.
        target.notifyListeners(DND.Drop, dndEvent(target, drag.data));
        w.pump();
        assertEquals(Document.parse("{kind: 'odd'}"), Document.parse(builder.getFilterText()));
    }

    /** Issue 42: DBRef fields (with and without a database) dropped on the builder become condition rows. */
    @Test
    void droppedDbRefFieldsBecomeConditions() {
        CollectionViewer tab = open("refs");
        // DBRef(collection, id) has no database and DBRef(database, collection, id) has one; both
        // are set on the document with _id 3.
        w.connection.getDatabase("shop").getCollection("refs").updateOne(new Document("_id", 3), new Document("$set",
                new Document("book", new DBRef("books", "b-12")).append("old", new DBRef("archive", "books", 7))));
        // Refreshes the view, then polls until the document at index 3 shows the field old.
        find(tab, CollectionView.class, v -> true).refresh();
        DocsViewPanel view = find(tab, DocsViewPanel.class, v -> true);
        assertTrue(w.waitFor(() -> ((DocumentField) view.getDocuments().getFields().get(3)).getChild("old") != null, 5000));
        click(toolItem(tab, "Visual Query Builder"));
        QueryBuilderPanel builder = find(tab, QueryBuilderPanel.class, b -> true);
        DocumentField document = (DocumentField) view.getDocuments().getFields().get(3);
        // onDrop is called directly with both fields instead of going through SWT drag and drop.
        find(builder, ContextEntry.class, e -> true).onDrop(List.of(document.getChild("book"), document.getChild("old")));
        w.pump();
        assertEquals(2, findAll(builder, FieldRow.class, r -> true).size());
        // The shell form puts the database last, as in DBRef("books", 7, "archive"), while book
        // carries only collection and id.
        assertTrue(builder.getFilterText().contains("\"book\": DBRef(\"books\", \"b-12\"), \"old\": DBRef(\"books\", 7, \"archive\")"),
                builder.getFilterText());
        // shown again, the builder reads its rows back from the query text
        click(toolItem(tab, "Visual Query Builder"));
        // The first click hid the builder and this one shows it; seeing the same two rows again
        // means none were lost or duplicated.
        click(toolItem(tab, "Visual Query Builder"));
        w.pump();
        assertEquals(2, findAll(builder, FieldRow.class, r -> true).size());
    }

    /** Issue 42: Run with a dropped DBRef condition filters the tab (its shell code is written with the DBRef). */
    @Test
    void runsADroppedDbRefCondition() {
        CollectionViewer tab = open("refrun");
        // Only documents 2 and 5 get the book reference, so the DBRef filter should keep exactly
        // those.
        w.connection.getDatabase("shop").getCollection("refrun").updateMany(new Document("_id", new Document("$in", List.of(2, 5))),
                new Document("$set", new Document("book", new DBRef("books", "b-12"))));
        find(tab, CollectionView.class, v -> true).refresh();
        DocsViewPanel view = find(tab, DocsViewPanel.class, v -> true);
        // Polls until the reloaded page shows book on the document at index 2, the one whose field
        // is dropped next.
        assertTrue(w.waitFor(() -> ((DocumentField) view.getDocuments().getFields().get(2)).getChild("book") != null, 5000));
        click(toolItem(tab, "Visual Query Builder"));
        QueryBuilderPanel builder = find(tab, QueryBuilderPanel.class, b -> true);
        find(builder, ContextEntry.class, e -> true).onDrop(List.of(((DocumentField) view.getDocuments().getFields().get(2)).getChild("book")));
        w.pump();
        click(find(builder, Button.class, b -> b.getText().equals("Run")));
        assertTrue(w.waitFor(() -> List.of(2, 5).equals(ids(tab)), 5000), "shown: " + ids(tab));
        click(toolItem(tab, "Visual Query Builder")); // hidden: its 500 ms refresh stops before the window closes
    }

    /** A typed query whose $or starts with an $and group keeps both groups when the builder takes it. */
    @Test
    void aNestedAndGroupInsideAnOrIsShownAsItsOwnGroup() {
        CollectionViewer tab = open("nested");
        // The query is set before the builder is shown, so the builder takes its conditions from
        // this text.
        tab.setQueryText("{$or: [{$and: [{n: 1}, {kind: 'odd'}]}, {kind: 'even'}]}");
        click(toolItem(tab, "Visual Query Builder"));
        QueryBuilderPanel builder = find(tab, QueryBuilderPanel.class, b -> true);
        w.pump();
        // Equality of the parsed documents means the $and group stays nested inside $or rather
        // than being merged into it.
        assertEquals(Document.parse("{$or: [{$and: [{n: 1}, {kind: 'odd'}]}, {kind: 'even'}]}"),
                Document.parse(builder.getFilterText()), builder.getFilterText());
        click(toolItem(tab, "Visual Query Builder")); // hidden: its 500 ms refresh stops before the window closes
    }

    /** A builder rebuilt from its saved state (as a restored tab's is) shows the saved conditions and sort. */
    @Test
    void aRestoredBuilderKeepsItsConditionsAndSort() {
        // A bare shell hosts the builder; its callbacks do nothing because only the builder's own
        // text is checked.
        org.eclipse.swt.widgets.Shell shell = new org.eclipse.swt.widgets.Shell(w.display);
        java.util.function.Consumer<String> none = text -> { };
        VisualQueryBuilder builder = VisualQueryBuilder.create(shell, none, none, none, () -> { });
        // A filter on two fields, no projection (null), and a sort by n descending.
        builder.applyQuery(Document.parse("{n: 1, kind: 'odd'}"), null, Document.parse("{n: -1}"));
        w.pump();
        // restore gets the saved state plus parameters named parent, query, sort, projection and
        // run, matching the five arguments given to create.
        QueryBuilderPanel restored = (QueryBuilderPanel) Persistable.restore(VisualQueryBuilder.class, builder.saveState(),
                new ComponentParams("parent", shell, "query", none, "sort", none, "projection", none, "run", (Runnable) () -> { }));
        w.pump();
        assertEquals(Document.parse("{n: 1, kind: 'odd'}"), Document.parse(restored.getFilterText()));
        assertEquals(Document.parse("{n: -1}"), Document.parse(restored.getSortText()));
        // Disposing the shell also disposes both builders it hosts.
        shell.dispose();
    }

    /** The event SWT hands to drag and drop listeners (its class is not public), carrying text. */
    private static Event dndEvent(Widget widget, Object data) throws Exception {
        // DNDEvent is not public, so its no-argument constructor is reached by reflection and made
        // accessible.
        Constructor<?> make = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
        make.setAccessible(true);
        Event event = (Event) make.newInstance();
        event.widget = widget;
        event.display = widget.getDisplay();
        event.doit = true;
        event.data = data;
        Field type = event.getClass().getDeclaredField("dataType");
        type.setAccessible(true);
        // Sets dataType to TextTransfer's first type so the set-data and drop listeners treat the
        // data as text.
        type.set(event, TextTransfer.getInstance().getSupportedTypes()[0]);
        return event;
    }

    /** Job 2: Ctrl+Space in the query bar's filter offers the collection's field names. */
    @Test
    void queryBarCompletionOffersTheCollectionsFieldNames() {
        CollectionViewer tab = open("completion");
        // The filter is the Text control that follows the Query label.
        Text filter = after(tab, "Query", Text.class);
        filter.setFocus();
        filter.setText("{k");
        // Caret at 2, just after the k, so completion is requested at the end of the typed prefix.
        filter.setSelection(2);
        Event ctrlSpace = new Event();
        ctrlSpace.character = ' ';
        ctrlSpace.keyCode = ' ';
        // MOD1 with space is SWT's platform-neutral form of Ctrl+Space, which is Command+Space on
        // macOS.
        ctrlSpace.stateMask = SWT.MOD1;
        filter.notifyListeners(SWT.KeyDown, ctrlSpace);
        List<String> offered = new ArrayList<>();
        assertTrue(w.waitFor(() -> {
            // Cleared on each poll so the failure message lists only the latest popup rows.
            offered.clear();
            offered.addAll(StandInWindow.popupRows(filter.getShell()));
            return offered.stream().anyMatch(label -> label.contains("kind"));
        }, 5000), "offered: " + offered);
    }
}
