/*
 * Tests the server tree against a MongoStandIn server that a @BeforeAll step fills with the shop
 * and scratch databases and connects to once through AppConnections. All tests share the static
 * window, connection and ProjectNode it sets up, and @AfterAll disposes them in the reverse order.
 * Each test starts an operation through app, the tree panel or the tree helper, then waits with
 * StandInWindow.waitFor on the default Display until the tree node, or the server read through a
 * separate MongoClient, shows the change. Because the data is created only once, what one test
 * renames or drops stays changed for the tests after it.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.model.IndexOptions;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionMode;
import app.utils.connman.ConnectionOperation;
import app.utils.connman.ConnectionType;
import standin.mongo.MongoStandIn;
import t3.eldanex.gui.taskmonitor.TaskMonitorView;
import t3.eldanex.mongodb.app.AppConnections;
import t3.utils.connman.hosts.Server;
import t3.utils.nodes.DocumentLocation;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.IndexNode;
import t3.utils.tree.ProjectNode;

/**
 * The server tree of the main window on a connected stand-in server: browsing and refreshing, the database and
 * collection operations of its menus, pasting copied indexes, and the current operations view.
 */
class ServerTreeJobsTest {

    /**
     * Set once in openWindowAndConnect and shared by every test.
     */
    private static MongoStandIn server;
    /**
     * A separate client on the same server, used to seed data and to check on the server what the
     * app did, apart from the tree.
     */
    private static MongoClient client;
    private static Shell shell;
    private static AppWindow window;
    private static AppConnections app;
    private static ProjectNode project;

    @BeforeAll
    static void openWindowAndConnect() throws Exception {
        // user.home is pointed at a new temp directory before the window or any connection exists,
        // so code that reads user.home sees a fresh directory on each run.
        System.setProperty("user.home", Files.createTempDirectory("servertree").toString());
        server = MongoStandIn.start();
        client = MongoClients.create(server.getUri());
        MongoDatabase shop = client.getDatabase("shop");
        // Each collection serves a test: orders has the item_1 index that is dropped, customers is
        // renamed, archive is dropped, invoices gets the by_total index, and scratch.tmp makes the
        // scratch database exist so it can be dropped.
        shop.getCollection("orders").insertMany(List.of(new Document("item", "pen").append("qty", 2),
                new Document("item", "ink").append("qty", 5)));
        shop.getCollection("orders").createIndex(new Document("item", 1));
        shop.getCollection("customers").insertOne(new Document("name", "Ada"));
        shop.getCollection("products").insertOne(new Document("sku", "A1"));
        shop.getCollection("products").createIndex(new Document("sku", 1));
        shop.getCollection("archive").insertOne(new Document("year", 2020));
        shop.getCollection("invoices").insertOne(new Document("total", 7));
        client.getDatabase("scratch").getCollection("tmp").insertOne(new Document("x", 1));

        shell = new Shell(Display.getDefault(), SWT.SHELL_TRIM);
        window = AppWindow.getOrCreate(shell);
        app = new AppConnections(window);
        app.initialize();
        window.initializeContents();

        ConnectionConfig config = new ConnectionConfig();
        config.setName("Stand-in");
        config.setConnectionType(ConnectionType.STANDALONE);
        config.setConnectionMode(ConnectionMode.STANDARD);
        config.setStandaloneServer(new Server("127.0.0.1", server.getPort()));
        ConnectionManager.getInstance().save(config);
        Connection connection = app.connect(config, true, ConnectionOperation.CONNECT);
        assertNotNull(connection, "could not connect to the stand-in");
        // Only one connection is opened here, so the first node of app is the project for it.
        project = app.getNodes().get(0);
    }

    @AfterAll
    static void close() {
        // Closes in the reverse order of setup: the app's connections, then the window's shell,
        // then the client, then the server.
        app.dispose();
        shell.dispose();
        client.close();
        server.close();
    }

    /**
     * Names of a tree node's children, in the order the node holds them.
     */
    private static List<String> names(ConnectionTab node) {
        return node.getChildren().stream().map(ConnectionTab::getName).toList();
    }

    private static List<String> serverCollections(String database) {
        return client.getDatabase(database).listCollectionNames().into(new ArrayList<>());
    }

    /**
     * Reads the index names of shop.orders from the server itself, not from the tree.
     */
    private static List<String> orderIndexes() {
        List<String> names = new ArrayList<>();
        client.getDatabase("shop").getCollection("orders").listIndexes().forEach(i -> names.add(i.getString("name")));
        return names;
    }

    /** Job 1: the connected server's databases, collections and indexes in the tree; refresh reads new ones. */
    @Test
    void browseAndRefreshTree() {
        assertTrue(window.getTreePanel().getConnections().contains(project.getConnection()), "the connection is not in the tree");
        ContainerNode shop = project.findDatabase("shop");
        assertNotNull(shop);
        assertTrue(names(shop.getCollectionsGroup()).containsAll(List.of("orders", "products")));
        CollectionTarget products = shop.findCollection("products");
        assertTrue(names(products.getIndexParent()).containsAll(List.of("_id_", "sku_1")));

        // The new collection is written directly on the server, so the tree can only learn of it
        // through the refresh below.
        client.getDatabase("shop").getCollection("late").insertOne(new Document("x", 1));
        // A one-element array lets the completion callback set a flag the lambda can change;
        // waitFor polls it for up to 10000 ms.
        boolean[] refreshed = {false};
        app.refreshConnection(project.getConnection(), shop, () -> refreshed[0] = true);
        StandInWindow.waitFor(Display.getDefault(), () -> refreshed[0], 10000);
        assertNotNull(shop.findCollection("late"), "refresh did not read the new collection");
    }

    /** Job 2: rename and drop a collection, drop a database, add a GridFS bucket, drop an index. */
    @Test
    void databaseAndCollectionOperations() {
        ContainerNode shop = project.findDatabase("shop");
        CollectionTarget customers = shop.findCollection("customers");
        app.renameCollection(customers, "clients");
        // The same node object is expected to take the new name, so the test waits on
        // customers.getName() rather than looking the node up again.
        StandInWindow.waitFor(Display.getDefault(), () -> "clients".equals(customers.getName()), 10000);
        assertEquals("clients", customers.getName(), "the tree node kept the old name");
        // The server must have the new name and no longer the old one, so a copy without the
        // rename would fail.
        assertTrue(serverCollections("shop").contains("clients"));
        assertFalse(serverCollections("shop").contains("customers"));

        CollectionTarget archive = shop.findCollection("archive");
        app.dropCollections(List.of(archive));
        // isRemoved on the node of the dropped collection tells that the tree let go of it.
        StandInWindow.waitFor(Display.getDefault(), archive::isRemoved, 10000);
        assertTrue(archive.isRemoved(), "the dropped collection is still in the tree");
        assertFalse(serverCollections("shop").contains("archive"));

        app.dropDatabases(List.of(project.findDatabase("scratch")));
        // The drop is checked on the server by the database name missing from listDatabaseNames.
        StandInWindow.waitFor(Display.getDefault(), () -> !client.listDatabaseNames().into(new ArrayList<>()).contains("scratch"), 10000);
        assertFalse(client.listDatabaseNames().into(new ArrayList<>()).contains("scratch"));

        app.createGridFsBucket(shop);
        // A GridFS bucket with the default name creates the fs.files and fs.chunks collections, so
        // both must appear in shop.
        StandInWindow.waitFor(Display.getDefault(), () -> serverCollections("shop").containsAll(List.of("fs.files", "fs.chunks")), 10000);
        assertTrue(serverCollections("shop").containsAll(List.of("fs.files", "fs.chunks")), "no GridFS bucket was created");

        CollectionTarget orders = shop.findCollection("orders");
        // item_1 is the default name the server gives the index on {item: 1} created during setup.
        IndexNode item = (IndexNode) orders.getIndexParent().findChild("item_1");
        app.dropIndexes(List.of(item));
        StandInWindow.waitFor(Display.getDefault(), () -> !orderIndexes().contains("item_1"), 10000);
        assertFalse(orderIndexes().contains("item_1"), "the dropped index is still on the server");
        // The _id_ index must stay, so a drop of all indexes would fail here.
        assertTrue(orderIndexes().contains("_id_"));
    }

    /** Dropping from the menus with nothing selected in the tree is refused before anything is asked or dropped. */
    @Test
    void dropWithNothingSelectedDoesNothing() {
        // selectNode(null, false) clears the selection before each drop helper is called.
        window.getTreePanel().selectNode(null, false);
        List<String> before = serverCollections("shop");
        window.getTreeHelper().dropCollection();
        window.getTreeHelper().dropDatabase();
        window.getTreeHelper().dropIndex();
        // Comparing the collection list before and after shows that no drop reached the server.
        assertEquals(before, serverCollections("shop"));
    }

    /** Job 3: Copy Index on a collection's index, then Paste on another collection, makes the index there. */
    @Test
    void copyAndPasteIndex() {
        // by_total is created directly on the server, so refreshNode is needed before the tree has
        // a node for it.
        client.getDatabase("shop").getCollection("invoices").createIndex(new Document("total", -1), new IndexOptions().name("by_total"));
        ContainerNode shop = project.findDatabase("shop");
        shop.refreshNode();
        CollectionTarget invoices = shop.findCollection("invoices");
        CollectionTarget orders = shop.findCollection("orders");
        IndexNode byTotal = (IndexNode) invoices.getIndexParent().findChild("by_total");
        TreePanel tree = window.getTreePanel();
        tree.selectNode(byTotal, false);
        tree.indexHandler.copyIndex();
        // The clipboard must hold exactly the selected index node after Copy Index.
        assertEquals(List.of(byTotal), tree.getClipboard().items);

        tree.selectNode(orders, false);
        // Paste acts on the selected node, so orders is selected first to make it the target.
        tree.paste();
        StandInWindow.waitFor(Display.getDefault(), () -> orders.hasIndex("by_total"), 10000);
        assertTrue(orders.hasIndex("by_total"), "the pasted index is not on the target collection");
        // the end of the copy refreshes the target's node; it stays in the tree
        assertFalse(StandInWindow.waitFor(Display.getDefault(), orders::isRemoved, 3000), "the target left the tree");
    }

    /** Job 4: Current Operations lists the server's running operations (the currentOp command among them). */
    @Test
    void currentOperations() {
        // Opens the view for the shop database with no collection given, in the main window's tab
        // folder.
        TaskMonitorView view = window.openCurrentOps(window.getTabFolder(),
                new DocumentLocation(project.getConnection(), "shop", null, null));
        assertNotNull(view, "no current operations tab opened");
        // The first Tree found in the view holds the listed operations.
        Tree rows = StandInWindow.find(view, Tree.class, t -> true);
        StandInWindow.waitFor(Display.getDefault(), () -> rows.getItemCount() > 0, 10000);
        List<String> ops = new ArrayList<>();
        for (TreeItem row : rows.getItems()) {
            // Columns 1 and 2 are joined with a space, so a row showing "command" and "admin.$cmd"
            // becomes "command admin.$cmd", the entry the test looks for.
            ops.add(row.getText(1) + " " + row.getText(2));
        }
        assertTrue(ops.contains("command admin.$cmd"), "the running currentOp is not listed: " + ops);
    }

    /** Current Operations, "Running longer than" + Apply: hides shorter operations; a bad value is put back. */
    @Test
    void currentOperationsDurationFilter() {
        TaskMonitorView view = window.openCurrentOps(window.getTabFolder(),
                new DocumentLocation(project.getConnection(), "shop", null, null));
        Tree rows = StandInWindow.find(view, Tree.class, t -> true);
        assertTrue(StandInWindow.waitFor(Display.getDefault(), () -> rows.getItemCount() > 0, 10000));
        // The first Text in the view is taken as the "Running longer than" field.
        Text duration = StandInWindow.find(view, Text.class, t -> true);

        // With "3600 sec" applied, no operation here has run an hour, so the list must be empty.
        duration.setText("3600 sec");
        StandInWindow.press(view, "Apply");
        assertEquals(0, rows.getItemCount(), "an operation shorter than an hour is still listed");
        // "soon" can't be read as a duration: after Apply the field shows "3600 sec" again and the
        // filter stays, so the list stays empty.
        duration.setText("soon");
        StandInWindow.press(view, "Apply");
        assertEquals("3600 sec", duration.getText());
        assertEquals(0, rows.getItemCount());
        // An empty value removes the limit, so the running operations are listed again.
        duration.setText("");
        StandInWindow.press(view, "Apply");
        assertTrue(rows.getItemCount() > 0);
    }
}
