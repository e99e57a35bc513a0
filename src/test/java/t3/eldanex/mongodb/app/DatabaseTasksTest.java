package t3.eldanex.mongodb.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.model.IndexOptions;

import app.eldanex.gui.StandInWindow;
import app.utils.connman.Connection;
import standin.mongo.MongoStandIn;

/** The index task behind the tree's Edit Index: the old index is replaced by the edited one. */
class DatabaseTasksTest {

    private static MongoStandIn server;
    private static MongoClient client;
    private static Connection connection;

    @BeforeAll
    static void connect() throws Exception {
        // user.home is moved to a fresh temporary directory before anything starts, so the app's
        // profile files go there.
        System.setProperty("user.home", Files.createTempDirectory("dbtasks").toString());
        server = MongoStandIn.start();
        client = MongoClients.create(server.getUri());
        // Inserting a document creates the shop database and the orders collection before any
        // index is made on them.
        client.getDatabase("shop").getCollection("orders").insertOne(new Document("item", "pen").append("qty", 1));
        connection = StandInWindow.connect("127.0.0.1", server.getPort());
    }

    @AfterAll
    static void close() {
        // The connection and the client are closed before the server they talk to.
        connection.close();
        client.close();
        server.close();
    }

    private static List<String> indexNames() {
        List<String> names = new ArrayList<>();
        client.getDatabase("shop").getCollection("orders").listIndexes().forEach(i -> names.add(i.getString("name")));
        return names;
    }

    /**
     * dropped is a one-element flag that the task sets. newName is passed both as the index
     * option's name and as a separate argument.
     */
    private static CreateIndexTask task(boolean dropExisting, String oldName, boolean[] dropped, Document keys, String newName) {
        return new CreateIndexTask(null, connection, "shop", "orders", dropExisting, oldName, dropped, keys,
                new IndexOptions().name(newName), newName);
    }

    @Test
    void editingAnIndexDropsTheOldOneAndCreatesTheNew() throws Exception {
        // The first call only creates by_item and has nothing to drop.
        task(false, null, new boolean[1], new Document("item", 1), "by_item").execute();
        boolean[] dropped = new boolean[1];
        task(true, "by_item", dropped, new Document("item", 1).append("qty", 1), "by_item_qty").execute();
        // The flag shows the drop ran, and the name list confirms the swap on the server.
        assertTrue(dropped[0]);
        assertFalse(indexNames().contains("by_item"));
        assertTrue(indexNames().contains("by_item_qty"));
    }
}
