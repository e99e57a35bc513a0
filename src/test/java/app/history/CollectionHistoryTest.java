/*
 * Checks that changes made in the collection tab are captured into the collection history, and
 * that the history tab restores them. The class turns the history preference on and starts its
 * services once, then turns it off after all tests. Each test opens a window, and items() sets the
 * connection to always record history and inserts two documents into shop.items. openCollection
 * opens the tab, and changes are made by selecting a document and answering the dialogs. Captured
 * entries are read straight from storage through service() and entries(), while restore() selects
 * a row of the history tab and presses its restore item.
 */
package app.history;

import static app.eldanex.gui.StandInWindow.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.DBRef;

import app.eldanex.gui.StandInWindow;
import app.utils.connman.HistoryOptions;
import app.utils.document.DocumentField;
import t3.capture.ActionType;
import t3.history.CollectionHistoryLoader;
import t3.history.CollectionHistoryStarter;
import t3.history.settings.CollectionHistory;
import t3.history.storage.access.store.HistoryStorage;
import t3.history.storage.entries.HistoryEntry;
import t3.history.storage.service.HistoryService;
import app.utils.docsview.CollectionView;
import app.utils.docsview.DocsViewPanel;
import t3.eldanex.gui.CollectionViewer;

/** Issue 12: collection history of changes made in the collection tab, against the MongoDB stand-in. */
class CollectionHistoryTest {

    @BeforeAll
    static void home() throws Exception {
        StandInWindow.useTempHome();
        // the preference, and the services the launcher starts when it is on
        CollectionHistory.enable();
        // Loads the history settings and then starts the services, blocking up to 10 seconds; a
        // timeout fails the whole class before any test runs.
        new CollectionHistoryLoader().loadAsync().thenRun(() -> new CollectionHistoryStarter().start())
                .get(10, TimeUnit.SECONDS);
    }

    @AfterAll
    static void off() {
        // later tests in the same run get the preference's default again
        CollectionHistory.disable();
    }

    /** An update, a document saved from the JSON editor and a delete made in the collection tab are captured into the history. */
    @Test
    void updateAndDeleteAreCaptured() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            // items() sets the history options before the first change, so every change in the
            // test is recorded.
            var items = items(w);
            CollectionViewer tab = openCollection(w, "items");
            DocsViewPanel docs = find(tab, DocsViewPanel.class, v -> true);

            docs.select(document(docs, 1));
            boolean[] told = {false};
            // The wait sits inside the action because the outcome dialog comes only after the
            // update finishes in the background. The first answer puts the update into the second
            // Text field, and the second answer notes the outcome and closes it.
            w.withDialogs(() -> {
                tab.openUpdateDialog(false);
                // the outcome is told once the update ran in the background
                assertTrue(w.waitFor(() -> told[0], 5000), "no outcome shown");
            }, dialog -> {
                StandInWindow.nth(dialog, Text.class, 1).setText("{$set: {qty: 4}}");
                StandInWindow.press(dialog, "Update");
            }, info -> {
                told[0] = true;
                StandInWindow.press(info, "OK");
            });
            assertEquals(4, qty(items, 1));

            // Waits until document 1 is listed again, since document() returns null while the view
            // reloads after the update.
            assertTrue(w.waitFor(() -> document(docs, 1) != null, 5000));
            docs.select(document(docs, 1));
            find(tab, CollectionView.class, v -> true).editDocumentJson();
            Shell[] editor = new Shell[1];
            // The JSON editor is found among the display's shells by its title prefix, and the
            // array carries the shell out of the lambda.
            assertTrue(w.waitFor(() -> (editor[0] = java.util.Arrays.stream(w.display.getShells())
                    .filter(s -> s.getText().startsWith("Document JSON Editor")).findFirst().orElse(null)) != null, 5000));
            // The whole document is replaced and qty rises from 4 to 5, which counts as a second
            // update.
            find(editor[0], org.eclipse.swt.custom.StyledText.class, t -> true).setText("{\"_id\": 1, \"qty\": 5}");
            StandInWindow.press(editor[0], "Save");
            assertTrue(w.waitFor(() -> qty(items, 1) == 5, 5000), "not saved");

            assertTrue(w.waitFor(() -> document(docs, 2) != null, 5000));
            docs.select(document(docs, 2));
            w.withDialogs(tab::removeDocuments, confirm -> StandInWindow.press(confirm, "Delete"));
            assertTrue(w.waitFor(() -> items.countDocuments() == 1, 5000), "not deleted");

            HistoryService history = service(w);
            // Two updates and one delete make three entries.
            assertTrue(w.waitFor(() -> entries(history).size() == 3, 5000), entries(history).toString());
            assertEquals(List.of(ActionType.Update, ActionType.Update, ActionType.Delete), entries(history).stream()
                    .sorted(Comparator.comparing(e -> e.getRequestId().getNanos())).map(HistoryEntry::getActionType).toList());
        }
    }

    /**
     * From the window: a field value edited and a document deleted in the collection tab show in the
     * history tab that the Collection menu opens; restoring the delete brings the document back;
     * restoring the edit over a document changed since shows the conflict, both versions (holding DBRefs, issue 42)
     * and its choices.
     */
    @Test
    void historyTabRestoresAndShowsConflicts() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            var items = items(w);
            // Document 1 gets two DBRefs, one without a database and one naming archive, so both
            // versions shown in the conflict hold a DBRef with archive.
            items.updateOne(new Document("_id", 1), new Document("$set", new Document("maker", new DBRef("makers", 5))
                    .append("old", new DBRef("archive", "makers", 6))));
            CollectionViewer collectionTab = openCollection(w, "items");
            CollectionView view = find(collectionTab, CollectionView.class, v -> true);
            DocsViewPanel docs = find(collectionTab, DocsViewPanel.class, v -> true);
            // Selecting the qty field of document 1 lets editValue change that field alone, from 3
            // to 4.
            docs.select(field(document(docs, 1), "qty"));
            w.withDialogs(view::editValue, dialog -> {
                StandInWindow.nth(dialog, Text.class, 1).setText("4");
                StandInWindow.press(dialog, "Update");
            });
            assertTrue(w.waitFor(() -> qty(items, 1) == 4, 5000), "value not changed");
            // Waits until the view accepts changes again and lists document 2 before deleting it.
            assertTrue(w.waitFor(() -> view.isModifiable() && document(docs, 2) != null, 5000));
            docs.select(document(docs, 2));
            w.withDialogs(view::deleteDocuments, confirm -> StandInWindow.press(confirm, "Delete"));
            assertTrue(w.waitFor(() -> items.countDocuments() == 1, 5000), "not deleted");
            assertTrue(w.waitFor(() -> entries(service(w)).size() == 2, 5000), entries(service(w)).toString());

            CollectionHistoryTab history = openHistory(w);
            assertTrue(w.waitFor(() -> history.historyTable.getItemCount() == 2, 5000));

            List<String> seen = new ArrayList<>();
            // This one answer serves every dialog of a restore. It records each dialog's
            // description and confirms Restore documents. For Restore conflicts it also records
            // the read-only texts holding the versions, then presses Restore. Other dialogs are
            // only recorded.
            java.util.function.Consumer<Shell> answer = dialog -> {
                seen.add(StandInWindow.describe(dialog));
                if (dialog.getText().startsWith("Restore documents")) {
                    StandInWindow.press(dialog, "OK");
                } else if (dialog.getText().startsWith("Restore conflicts")) {
                    StandInWindow.findAll(dialog, Text.class, t -> !t.getEditable()).forEach(t -> seen.add(t.getText()));
                    StandInWindow.press(dialog, "Restore");
                }
            };
            // The restore of the delete is done when the collection has two documents again, and
            // its entry then leaves the table.
            restore(w, history, ActionType.Delete, () -> items.countDocuments() == 2, answer);
            assertEquals(Document.parse("{_id: 2, name: 'ink', qty: 7}"), items.find(new Document("_id", 2)).first());
            assertTrue(w.waitFor(() -> history.historyTable.getItemCount() == 1, 5000));

            // Changing qty on the server after the edit was recorded makes the restore meet a
            // conflict.
            items.updateOne(new Document("_id", 1), new Document("$set", new Document("qty", 9)));
            // overwriting the conflicting document (the dialog's default choice) brings back the value before the edit
            restore(w, history, ActionType.Update, () -> qty(items, 1) == 3, answer);
            String conflict = seen.stream().filter(d -> d.startsWith("Restore conflicts")).findFirst().orElseThrow();
            assertTrue(conflict.contains("1 document changed since the update was recorded"), conflict);
            // The archive DBRef appears in both read-only texts, one per version, so two recorded
            // strings contain it.
            assertEquals(2, seen.stream().filter(d -> d.contains("\"$db\": \"archive\"")).count(), seen.toString());
            // An error dialog would also be recorded, so no recorded string may start with Error.
            assertTrue(seen.stream().noneMatch(d -> d.startsWith("Error")), seen.toString());
            assertTrue(w.waitFor(() -> history.historyTable.getItemCount() == 0, 5000));
        }
    }

    /** Issue 34: the delete of a document that holds a DBRef is captured, and restoring it brings the document back. */
    @Test
    void aDocumentWithADbRefIsCapturedAndRestored() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            var items = items(w);
            // Only document 2 gets the DBRef, and deleting it makes the single entry to restore.
            items.updateOne(new Document("_id", 2), new Document("$set", new Document("maker", new DBRef("makers", 5))));
            CollectionViewer collectionTab = openCollection(w, "items");
            DocsViewPanel docs = find(collectionTab, DocsViewPanel.class, v -> true);
            docs.select(document(docs, 2));
            w.withDialogs(collectionTab::removeDocuments, confirm -> StandInWindow.press(confirm, "Delete"));
            assertTrue(w.waitFor(() -> items.countDocuments() == 1, 5000), "not deleted");
            assertTrue(w.waitFor(() -> entries(service(w)).size() == 1, 5000), "not captured");

            CollectionHistoryTab history = openHistory(w);
            assertTrue(w.waitFor(() -> history.historyTable.getItemCount() == 1, 5000));
            restore(w, history, ActionType.Delete, () -> items.countDocuments() == 2, dialog -> {
                if (dialog.getText().startsWith("Restore documents")) {
                    StandInWindow.press(dialog, "OK");
                }
            });
            // The restored field equals the original DBRef, so it came back as a DBRef and not as
            // a plain document.
            assertEquals(new DBRef("makers", 5), items.find(new Document("_id", 2)).first().get("maker"));
            // the restored entry is dropped before the window closes
            assertTrue(w.waitFor(() -> history.historyTable.getItemCount() == 0, 5000));
        }
    }

    /** Remove one entry from the history, then empty the history of the collection. */
    @Test
    void historyTabRemovesAndEmpties() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            var items = items(w);
            CollectionViewer collectionTab = openCollection(w, "items");
            DocsViewPanel docs = find(collectionTab, DocsViewPanel.class, v -> true);
            CollectionView view = find(collectionTab, CollectionView.class, v -> true);
            // Deletes document 1 and then 2; the expected count 1 - (id - 1) is 1 after the first
            // and 0 after the second.
            for (int id : new int[] {1, 2}) {
                assertTrue(w.waitFor(() -> view.isModifiable() && document(docs, id) != null, 5000));
                docs.select(document(docs, id));
                w.withDialogs(collectionTab::removeDocuments, confirm -> StandInWindow.press(confirm, "Delete"));
                assertTrue(w.waitFor(() -> items.countDocuments() == 1 - (id - 1), 5000), "not deleted");
            }
            assertTrue(w.waitFor(() -> entries(service(w)).size() == 2, 5000));

            CollectionHistoryTab history = openHistory(w);
            assertTrue(w.waitFor(() -> history.historyTable.getItemCount() == 2, 5000));
            // Selects through the viewer with the row's data element, and with reveal, so the
            // tab's selection holds it before removeSelected.
            history.tableViewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(
                    history.historyTable.getItem(0).getData()), true);
            // Removing one entry must drop it from both the table and storage.
            w.withDialogs(history::removeSelected, confirm -> StandInWindow.press(confirm, "Yes"));
            assertTrue(w.waitFor(() -> history.historyTable.getItemCount() == 1 && entries(service(w)).size() == 1, 5000));
            w.withDialogs(history::emptyHistory, confirm -> StandInWindow.press(confirm, "Yes"));
            assertTrue(w.waitFor(() -> history.historyTable.getItemCount() == 0 && entries(service(w)).isEmpty(), 5000));
        }
    }

    @SuppressWarnings("unchecked")
    private static void restore(StandInWindow w, CollectionHistoryTab history, ActionType action,
            java.util.function.BooleanSupplier done, java.util.function.Consumer<Shell> answer) {
        // Keeps the last table row whose entry has the given action.
        HistoryRow row = null;
        for (org.eclipse.swt.widgets.TableItem item : history.historyTable.getItems()) {
            if (((HistoryRow) item.getData()).historyEntry.getActionType() == action) {
                row = (HistoryRow) item.getData();
            }
        }
        history.tableViewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(row), true);
        w.withDialogs(() -> {
            // Fires the restore item's Selection event, then waits up to 8000 ms for done inside
            // withDialogs, so the dialogs shown during the restore get answered.
            history.restoreItem.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
            assertTrue(w.waitFor(done, 8000));
        }, answer, answer, answer, answer, answer, answer);
    }

    static com.mongodb.client.MongoCollection<Document> items(StandInWindow w) {
        // Sets the connection to always record history, then inserts the two documents every test
        // starts from: 1 pen with qty 3, and 2 ink with qty 7.
        w.connection.getConfig().setHistoryOptions(new HistoryOptions(HistoryOptions.Mode.ALWAYS, true, true));
        var items = w.connection.getDatabase("shop").getCollection("items");
        items.insertMany(List.of(Document.parse("{_id: 1, name: 'pen', qty: 3}"),
                Document.parse("{_id: 2, name: 'ink', qty: 7}")));
        return items;
    }

    /** The history tab of the collection selected in the tree, as the Collection menu opens it (once). */
    static CollectionHistoryTab openHistory(StandInWindow w) {
        // The ampersand marks the menu mnemonic, and menuItem compares the text with the ampersand
        // included.
        org.eclipse.swt.widgets.MenuItem item = menuItem(w.shell.getMenuBar(), "Collection Hi&story");
        assertNotNull(item, "no Collection History item in the menus");
        item.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
        w.pump();
        List<CollectionHistoryTab> open = t3.store.history.HistoryRegistry.getAll();
        // Exactly one history tab is registered after the first click.
        assertEquals(1, open.size());
        // asked again, the open tab is brought forward
        item.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
        w.pump();
        // The registry list is unchanged after the second click, so no second tab was made.
        assertEquals(open, t3.store.history.HistoryRegistry.getAll());
        assertEquals("items", open.get(0).getCollectionName());
        return open.get(0);
    }

    static org.eclipse.swt.widgets.MenuItem menuItem(org.eclipse.swt.widgets.Menu menu, String text) {
        // Searches depth-first through the cascade menus. The first item with exactly this text
        // wins, and null comes back when none has it.
        for (org.eclipse.swt.widgets.MenuItem item : menu.getItems()) {
            if (text.equals(item.getText())) {
                return item;
            }
            if (item.getMenu() != null) {
                org.eclipse.swt.widgets.MenuItem found = menuItem(item.getMenu(), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static int qty(com.mongodb.client.MongoCollection<Document> items, int id) {
        // Reads qty as any Number and narrows it to int, so the check holds whatever numeric type
        // the server returns.
        return ((Number) items.find(new Document("_id", id)).first().get("qty")).intValue();
    }

    static app.utils.document.FieldNode field(DocumentField document, String name) {
        for (Object child : document.getChildren()) {
            // Only FieldNode children can match, and an unknown name fails with an AssertionError.
            if (child instanceof app.utils.document.FieldNode node && name.equals(node.getName())) {
                return node;
            }
        }
        throw new AssertionError("no field " + name);
    }

    static HistoryService service(StandInWindow w) {
        // Builds a new HistoryService on each call, over the history storage of shop, with a
        // 10-second timeout.
        return new HistoryService(new HistoryStorage(w.connection, "shop"), 10, TimeUnit.SECONDS);
    }

    static List<HistoryEntry> entries(HistoryService history) {
        // Any failure of listEntries becomes an AssertionError, so entries() can be called inside
        // waitFor conditions without a checked exception.
        try {
            return history.listEntries("items");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static CollectionViewer openCollection(StandInWindow w, String collection) {
        // Opens the collection node selected in the tree through the tree panel, then finds the
        // tab by its collection name.
        w.window.getTreePanel().openCollection(w.selectCollection("shop", collection), "test");
        CollectionViewer tab = find(w.shell, CollectionViewer.class, t -> collection.equals(t.getCollectionName()));
        assertNotNull(tab);
        DocsViewPanel docs = find(tab, DocsViewPanel.class, v -> true);
        // Returns only once the tab has loaded at least one document.
        assertTrue(w.waitFor(() -> docs.getDocuments() != null && !docs.getDocuments().getDocuments().isEmpty(), 5000));
        return tab;
    }

    static DocumentField document(DocsViewPanel docs, Object id) {
        // Reads getDocuments() afresh on each call and returns null when no listed document
        // matches, which callers use to wait for a reload.
        for (Object document : docs.getDocuments().getDocuments()) {
            if (document instanceof DocumentField field && id.equals(field.getChildValue())) {
                return field;
            }
        }
        return null;
    }
}
