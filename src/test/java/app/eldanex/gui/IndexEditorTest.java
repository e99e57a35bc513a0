package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoCollection;

import standin.mongo.MongoStandIn;
import t3.utils.editor.text.JsonTextEditor;
import t3.utils.tree.CollectionTarget;
import testkit.StandInKit;

/**
 * The index editor as the Collection and Index menus open it (TreeHelper on the tree's selection), driven through
 * its JSON editor and buttons against the stand-in: create, edit (drop and recreate), drop, and a duplicate key.
 */
class IndexEditorTest {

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

    /** In the open index editor: puts the definition in through "Edit JSON...", then presses the main button. */
    private static void defineAndApply(String editorTitle, String fields, String options, String button) {
        StandInKit.whenShellOpens(editorTitle, editor -> {
            StandInKit.whenShellOpens("Index JSON", json -> {
                List<JsonTextEditor> editors = StandInKit.findAll(json, JsonTextEditor.class);
                editors.get(0).setText(fields);
                editors.get(1).setText(options);
                StandInKit.press(json, "Apply JSON");
            });
            StandInKit.press(editor, "Edit JSON...");
            StandInKit.press(editor, button);
        });
    }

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
        CollectionTarget node = w.collection("shop", "orders");
        w.select(node);

        defineAndApply("Add index", "{\"sku\": 1, \"store\": -1}",
                "{\"name\": \"sku_store\", \"unique\": true, \"partialFilterExpression\": {\"qty\": {\"$gt\": 0}}}",
                "Create index");
        w.window.getTreeHelper().addIndex();
        Document created = index(orders, "sku_store");
        assertEquals(new Document("sku", 1).append("store", -1), created.get("key", Document.class));
        assertEquals(true, created.get("unique"));
        assertEquals(new Document("qty", new Document("$gt", 0)), created.get("partialFilterExpression", Document.class));

        // Index > Edit Index: drop and recreate without the filter
        w.select(w.collection("shop", "orders").findIndex("sku_store"));
        defineAndApply("Edit index", "{\"sku\": 1, \"store\": -1}", "{\"name\": \"sku_store\", \"sparse\": true}",
                "Drop and recreate index");
        w.window.getTreeHelper().editIndex();
        Document edited = index(orders, "sku_store");
        assertEquals(true, edited.get("sparse"));
        assertNull(edited.get("partialFilterExpression"));

        // Index > Drop Index, after the confirmation
        w.select(w.collection("shop", "orders").findIndex("sku_store"));
        StandInKit.whenShellOpens("Drop Index", confirm -> StandInKit.press(confirm, "Yes"));
        w.window.getTreeHelper().dropIndex();
        assertTrue(StandInKit.waitFor(() -> index(orders, "sku_store") == null, 5000), "index not dropped");
    }

    @Test
    void duplicateKeyOnUniqueIndexShowsTheServersMessage() {
        MongoCollection<Document> users = w.connection.getDatabase("shop").getCollection("users");
        users.insertMany(List.of(new Document("email", "x@example.com"), new Document("email", "x@example.com")));
        w.select(w.collection("shop", "users"));

        AtomicReference<String> message = new AtomicReference<>();
        StandInKit.whenShellOpens("Add index", editor -> {
            StandInKit.whenShellOpens("Create index", error -> {
                message.set(StandInKit.labels(error));
                error.close();
                editor.close();
            });
            StandInKit.whenShellOpens("Index JSON", json -> {
                List<JsonTextEditor> editors = StandInKit.findAll(json, JsonTextEditor.class);
                editors.get(0).setText("{\"email\": 1}");
                editors.get(1).setText("{\"unique\": true}");
                StandInKit.press(json, "Apply JSON");
            });
            StandInKit.press(editor, "Edit JSON...");
            StandInKit.press(editor, "Create index");
        });
        w.window.getTreeHelper().addIndex();
        assertTrue(message.get().contains("The index could not be created"), message.get());
        assertTrue(message.get().contains("E11000 duplicate key"), message.get());
        List<String> names = new ArrayList<>();
        users.listIndexes().forEach(index -> names.add(index.getString("name")));
        assertEquals(List.of("_id_"), names);
    }
}
