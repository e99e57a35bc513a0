/*
 * Exercises the index editor end to end: each test selects a node in the window's tree, opens the
 * editor through TreeHelper, enters fields and options through the nested JSON dialog, presses the
 * editor's main button, and then reads the result back from the server with the driver. Both tests
 * share one StandInWindow and its connection, and each works in its own collection of the shop
 * database. The tree selection must be made before each TreeHelper call, because that call acts on
 * the current selection.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.bson.Document;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoCollection;

import t3.utils.editor.text.JsonTextEditor;

/**
 * The index editor as the Collection and Index menus open it (TreeHelper on the tree's selection), driven through
 * its JSON editor and buttons against the stand-in: create, edit (drop and recreate), drop, and a duplicate key.
 */
class IndexEditorTest {

    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void start() throws Exception {
        w = StandInWindow.openInTempHome();
    }

    /** In the open index editor: puts the definition in through "Edit JSON...", then presses the main button. */
    private static void defineAndApply(Runnable open, String editorTitle, String fields, String options, String button) {
        // The first handler answers the index editor and the second answers the JSON dialog that
        // "Edit JSON..." opens, so the definition is already applied when the main button is
        // pressed.
        List<String> seen = w.withDialogs(open, editor -> {
            StandInWindow.press(editor, "Edit JSON...");
            StandInWindow.press(editor, button);
        }, json -> {
            // The fields editor is taken as the first JsonTextEditor found and the options editor
            // as the second, so this depends on their order in the dialog.
            List<JsonTextEditor> editors = StandInWindow.findAll(json, JsonTextEditor.class, x -> true);
            editors.get(0).setText(fields);
            editors.get(1).setText(options);
            StandInWindow.press(json, "Apply JSON");
        });
        // The returned list holds the dialog titles in the order they opened: the editor's first,
        // then the JSON dialog's.
        assertTrue(seen.get(0).startsWith(editorTitle) && seen.get(1).startsWith("Index JSON"), seen.toString());
    }

    /**
     * Looks the index up by name through listIndexes and returns null when none matches; the drop
     * check polls for that null.
     */
    private static Document index(MongoCollection<Document> collection, String name) {
        for (Document index : collection.listIndexes()) {
            if (name.equals(index.getString("name"))) {
                return index;
            }
        }
        return null;
    }

    @Test
    void compoundUniquePartialIndexIsCreatedEditedAndDropped() {
        MongoCollection<Document> orders = w.connection.getDatabase("shop").getCollection("orders");
        orders.insertOne(new Document("sku", "a").append("store", 1).append("qty", 3));
        // The orders collection node has to be selected before addIndex, which works on the tree's
        // selection.
        w.selectInTree(p -> p.findDatabase("shop").findCollection("orders"));

        defineAndApply(w.window.getTreeHelper()::addIndex, "Add index", "{\"sku\": 1, \"store\": -1}",
                "{\"name\": \"sku_store\", \"unique\": true, \"partialFilterExpression\": {\"qty\": {\"$gt\": 0}}}",
                "Create index");
        Document created = index(orders, "sku_store");
        assertEquals(new Document("sku", 1).append("store", -1), created.get("key", Document.class));
        assertEquals(true, created.get("unique"));
        assertEquals(new Document("qty", new Document("$gt", 0)), created.get("partialFilterExpression", Document.class));

        // Index > Edit Index: drop and recreate without the filter
        w.selectInTree(p -> p.findDatabase("shop").findCollection("orders").findIndex("sku_store"));
        // The new options leave out partialFilterExpression and add sparse, so the asserts below
        // show that the index was rebuilt from the new definition and not merged with the old one.
        defineAndApply(w.window.getTreeHelper()::editIndex, "Edit index", "{\"sku\": 1, \"store\": -1}", "{\"name\": \"sku_store\", \"sparse\": true}",
                "Drop and recreate index");
        Document edited = index(orders, "sku_store");
        assertEquals(true, edited.get("sparse"));
        assertNull(edited.get("partialFilterExpression"));

        // Index > Drop Index, after the confirmation
        w.selectInTree(p -> p.findDatabase("shop").findCollection("orders").findIndex("sku_store"));
        w.withDialogs(w.window.getTreeHelper()::dropIndex, confirm -> StandInWindow.press(confirm, "Yes"));
        // The check is polled for up to 5000 ms rather than made once, so the assertion does not
        // depend on when the drop reaches the server.
        assertTrue(w.waitFor(() -> index(orders, "sku_store") == null, 5000), "index not dropped");
    }

    @Test
    void duplicateKeyOnUniqueIndexShowsTheServersMessage() {
        MongoCollection<Document> users = w.connection.getDatabase("shop").getCollection("users");
        // Two equal email values make any unique index on email fail with a duplicate key error.
        users.insertMany(List.of(new Document("email", "x@example.com"), new Document("email", "x@example.com")));
        w.selectInTree(p -> p.findDatabase("shop").findCollection("users"));

        AtomicReference<String> message = new AtomicReference<>();
        // The one-element array is a holder because lambdas may only capture effectively final
        // locals, and the error handler needs the editor shell in order to close it.
        Shell[] editorShell = new Shell[1];
        w.withDialogs(w.window.getTreeHelper()::addIndex, editor -> {
            editorShell[0] = editor;
            StandInWindow.press(editor, "Edit JSON...");
            StandInWindow.press(editor, "Create index");
        }, json -> {
            List<JsonTextEditor> editors = StandInWindow.findAll(json, JsonTextEditor.class, x -> true);
            editors.get(0).setText("{\"email\": 1}");
            editors.get(1).setText("{\"unique\": true}");
            StandInWindow.press(json, "Apply JSON");
        }, error -> {
            message.set(StandInWindow.describe(error));
            // The editor is closed here as well, because it is still open after the failed create.
            error.close();
            editorShell[0].close();
        });
        assertTrue(message.get().contains("The index could not be created"), message.get());
        assertTrue(message.get().contains("E11000 duplicate key"), message.get());
        List<String> names = new ArrayList<>();
        users.listIndexes().forEach(index -> names.add(index.getString("name")));
        // Only the default _id_ index remains, so the failed create left no index behind.
        assertEquals(List.of("_id_"), names);
    }
}
