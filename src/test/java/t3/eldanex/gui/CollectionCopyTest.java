/*
 * Copies a whole collection through CopyCoordinator and checks that the copy matches its source.
 * The setup points user.home at a temporary directory, starts a MongoStandIn server, seeds
 * shop.orders with two documents and an index on item, and opens both a plain driver client and an
 * application Connection to the same server. The test fills a CopyItem with source, target, naming
 * and insertion settings, runs the copy and waits for its count. It then reads source and target
 * back through the driver client and compares them. Teardown closes the connection, the client and
 * then the server.
 */
package t3.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.model.Sorts;

import app.eldanex.gui.StandInWindow;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionManager;
import standin.mongo.MongoStandIn;
import t3.utils.export.InsertionMode;
import t3.utils.export.TargetAction;
import t3.utils.transfer.copy.CopyCoordinator;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.ProjectNode;

/**
 * Job 3 of the server tree: a pasted collection is copied with its documents and indexes, as CollectionCopier starts
 * it with the settings of its copy dialog (the code below the dialog).
 */
class CollectionCopyTest {

    private static MongoStandIn server;
    private static MongoClient client;
    private static Connection connection;

    @BeforeAll
    static void connect() throws Exception {
        // user.home is redirected before anything starts, so whatever the program reads or writes
        // under the home directory lands in a fresh, empty folder.
        System.setProperty("user.home", Files.createTempDirectory("copycoll").toString());
        server = MongoStandIn.start();
        client = MongoClients.create(server.getUri());
        // Exactly two documents, with _id 1 and 2, so the copy must report 2.
        client.getDatabase("shop").getCollection("orders").insertMany(List.of(new Document("_id", 1).append("item", "pen"),
                new Document("_id", 2).append("item", "ink")));
        // An ascending single-field index on item; the driver names it item_1, which is the name
        // looked for in the copy.
        client.getDatabase("shop").getCollection("orders").createIndex(new Document("item", 1));
        connection = StandInWindow.connect("127.0.0.1", server.getPort());
    }

    @AfterAll
    static void close() {
        connection.close();
        client.close();
        server.close();
    }

    @Test
    void pastedCollectionHoldsTheSameDocumentsAndIndexes() throws Exception {
        ProjectNode project = ProjectNode.wrap(connection);
        ContainerNode shop = project.findDatabase("shop");
        // Nothing is seeded in a backup database on the server; this node only names it as the
        // target container.
        ContainerNode backup = new ContainerNode("backup", project);
        CopyItem item = new CopyItem(null);
        item.setTarget(shop.findCollection("orders"));
        item.setTargetName("orders_copy");
        item.setTargetAction(TargetAction.CREATE_NEW_TARGET);
        item.setInsertionMode(InsertionMode.OVERWRITE_EXISTING);
        item.setPreserveIds(true);
        item.setSourceContainer(shop);
        item.setSourceConnection(connection);
        item.setTargetContainer(backup);
        item.setTargetConnection(connection);

        // The future yields the number of copied documents; get waits at most 10 seconds, so a
        // stuck copy fails with a timeout instead of hanging the build.
        long copied = new CopyCoordinator(null, ConnectionManager.getInstance(), () -> null).startCopy(null, item)
                .getFuture().get(10, TimeUnit.SECONDS);
        assertEquals(2, copied);
        // Both sides are sorted by _id so the comparison does not depend on server order; with ids
        // preserved, every document must be equal field for field.
        assertEquals(client.getDatabase("shop").getCollection("orders").find().sort(Sorts.ascending("_id")).into(new ArrayList<>()),
                client.getDatabase("backup").getCollection("orders_copy").find().sort(Sorts.ascending("_id")).into(new ArrayList<>()));
        List<String> indexes = new ArrayList<>();
        client.getDatabase("backup").getCollection("orders_copy").listIndexes().forEach(i -> indexes.add(i.getString("name")));
        assertTrue(indexes.contains("item_1"), "the copy lacks the source's index: " + indexes);
    }
}
