/*
 * Exercises ConnectionManager, ConnectionStore and the connection windows and dialogs against one
 * MongoStandIn shared by all tests. Each test gets a fresh settings path with no file behind it, a
 * ConnectionManager over that path and a ConnectionStore over that manager. Most checks reload the
 * file through a new ConnectionManager to prove a change was persisted. Window tests instead save
 * into ConnectionStore.getInstance(), the store the Connection Manager window lists. The proxy
 * tests run small SOCKS5 and HTTP CONNECT relays on local sockets that count the connections they
 * carry, so a connect through the saved proxy can be told from a direct one.
 */
package app.utils.connman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.eldanex.gui.StandInWindow;
import standin.mongo.MongoStandIn;
import t3.utils.connman.hosts.Server;
import t3.utils.proxy.CustomProxy;
import t3.utils.proxy.ProxyProtocol;
import t3.utils.tree.ProjectNode;

/**
 * The jobs of the connection manager against the MongoDB stand-in: connect to a saved connection, create one with
 * the connection dialog, organise folders, import/export, and the proxy and TLS settings used when connecting.
 */
class ConnectionJobsTest {

    /**
     * One server for the whole class, started in startServer and closed in stopServer.
     */
    private static MongoStandIn server;
    /**
     * Temporary directory that user.home points at; every test creates its settings and export
     * files under it.
     */
    private static Path home;
    /**
     * Per-test settings path; manager reads and writes it, store is built on manager, and newStore
     * replaces all three before every test.
     */
    private Path file;
    private ConnectionManager manager;
    private ConnectionStore store;

    @BeforeAll
    static void startServer() throws Exception {
        home = Files.createTempDirectory("connjobs");
        // user.home is set before the server starts and before any test runs, so code that reads
        // it afterwards sees the temporary directory.
        System.setProperty("user.home", home.toString());
        server = MongoStandIn.start();
        try (MongoClient client = MongoClients.create(server.getUri())) {
            // One document makes shop exist on the server; later tests expect it among the
            // database names and in the connection's tree.
            client.getDatabase("shop").getCollection("orders").insertOne(new Document("item", "pen"));
        }
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @BeforeEach
    void newStore() throws Exception {
        // Creating a temp file and then deleting it yields a unique path with no file, so each
        // ConnectionManager starts empty rather than from another test's settings.
        file = Files.createTempFile(home, "connections", ".settings");
        Files.delete(file);
        manager = new ConnectionManager(file);
        store = new ConnectionStore(manager);
    }

    private ConnectionConfig saved(String name, int port) {
        return saved(store, name, port);
    }

    private static ConnectionConfig saved(ConnectionStore store, String name, int port) {
        ConnectionConfig config = ConnectionStore.newConnection(store.getRootItem().getId());
        config.setName(name);
        config.setStandaloneServer(new Server("127.0.0.1", port));
        config.setServerSelectionTimeout(1500);
        store.getConnectionManager().save(config);
        return config;
    }

    /** Job 1: Enter/OK in the Connection Manager connects to the selected saved connection; its databases show. */
    @Test
    void connectToSavedConnectionFromManagerWindow() {
        // the window's tree shows the application's store, as when the program opens it
        ConnectionConfig config = saved(ConnectionStore.getInstance(), "Stand-in", server.getPort());
        // Reloaded below with a new ConnectionManager to check that the connection survives a
        // fresh read and carries a last-used time.
        Path file = app.utils.AppDirectories.resolveRoamingDirFile("connections.settings");
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        ConnectionEditorHost window = new ConnectionEditorHost(shell);
        try {
            window.setPreselected(config);
            // With blocking off, open returns at once so the test can drive the window, and the
            // test waits until the window has an open target before pressing OK.
            window.setBlockOnOpen(false);
            window.open();
            StandInWindow.waitFor(Display.getDefault(), () -> window.getOpenTarget() != null, 15000);
            window.okPressed();
            // Connecting is asynchronous, so the window's connection is polled for up to 15
            // seconds.
            StandInWindow.waitFor(Display.getDefault(), () -> window.getConnection() != null, 15000);
            Connection connection = window.getConnection();
            assertNotNull(connection, "connecting from the manager window gave no connection");
            // A null shell means the window closed itself after connecting.
            assertNull(window.getShell(), "the manager stayed open after connecting");
            assertTrue(ProjectNode.wrap(connection).findDatabase("shop") != null, "the server's database is not in its tree");
            assertNotNull(new ConnectionManager(file).getConnection(config.getId()), "the saved connection is gone after a reload");
            assertNotNull(new ConnectionManager(file).getConnection(config.getId()).getLastUsed(), "the connection is not in the recent list");
            connection.close();
        } finally {
            // A successful connect may already have closed the window, so close is called only
            // while its shell still exists.
            if (window.getShell() != null) {
                window.close();
            }
            shell.dispose();
        }
    }

    /** The names the Connection Manager's open list shows, folders opened. */
    private static List<String> listed(ConnectionEditorHost window) {
        // The first Tree in the window's shell is taken as its list; expandAll also collects the
        // items inside opened folders, and column 0 holds the name.
        org.eclipse.swt.widgets.Tree tree = StandInWindow.find(window.getShell(), org.eclipse.swt.widgets.Tree.class, t -> true);
        return StandInWindow.expandAll(tree.getItems()).stream().map(item -> item.getText(0)).toList();
    }

    /**
     * Dialog handler that types the name into the dialog's first Text and presses Save.
     */
    private static java.util.function.Consumer<Shell> named(String name) {
        return dialog -> {
            StandInWindow.nth(dialog, Text.class, 0).setText(name);
            StandInWindow.press(dialog, "Save");
        };
    }

    /** Connection Manager: New connection, Duplicate, Edit, Delete and Import show in its open list at once. */
    @Test
    void managerListShowsItsChanges() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            ConnectionConfig config = saved(ConnectionStore.getInstance(), "Listed", server.getPort());
            // The export file is written first and holds Exported, which also stays saved in the
            // store, so the later import must list Exported twice.
            Path exported = home.resolve("listed.connections");
            ExportItemsDialog export = new ExportItemsDialog(w.shell, ConnectionStore.getInstance());
            export.setItems(List.of(saved(ConnectionStore.getInstance(), "Exported", server.getPort())));
            assertTrue(export.export(exported));
            ConnectionEditorHost window = new ConnectionEditorHost(w.shell);
            window.setPreselected(config);
            window.setBlockOnOpen(false);
            window.open();
            assertTrue(w.waitFor(() -> window.getOpenTarget() != null, 5000));
            try {
                // Duplicate acts on the preselected connection, so the copy is named Copy of
                // Listed.
                window.duplicateSelected();
                assertTrue(listed(window).contains("Copy of Listed"), listed(window).toString());
                // The dialog opened by resolveConnectTarget is named Brand new and saved, and that
                // name must then appear in the list.
                w.withDialogs(window::resolveConnectTarget, named("Brand new"));
                assertTrue(listed(window).contains("Brand new"), listed(window).toString());
                window.selectConnections(List.of(config));
                // Pumping the display lets the new selection settle before Edit reads it.
                w.pump();
                List<String> edit = w.withDialogs(window::editSelected, named("Renamed"));
                // The first entry withDialogs returns is the dialog's title, which must start with
                // Edit Connection.
                assertTrue(edit.get(0).startsWith("Edit Connection"), edit.toString());
                assertTrue(listed(window).contains("Renamed"), listed(window).toString());
                w.withDialogs(window::deleteSelected, dialog -> StandInWindow.press(dialog, "OK"));
                assertFalse(listed(window).contains("Renamed"), listed(window).toString());
                w.withDialogs(() -> window.importConnections(null), dialog -> {
                    StandInWindow.nth(dialog, Text.class, 0).setText(exported.toString());
                    StandInWindow.press(dialog, "Import");
                });
                // Two entries: the Exported connection already in the store and the one just
                // imported.
                assertEquals(2, listed(window).stream().filter("Exported"::equals).count(), listed(window).toString());
            } finally {
                window.close();
            }
        }
    }

    /** Connection Manager > Import with a folder selected puts the imported connections into that folder. */
    @Test
    void managerImportsIntoTheSelectedFolder() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            ConnectionStore store = ConnectionStore.getInstance();
            Path exported = home.resolve("to-folder.connections");
            ExportItemsDialog export = new ExportItemsDialog(w.shell, store);
            export.setItems(List.of(saved(store, "Into team", server.getPort())));
            assertTrue(export.export(exported));
            SettingsItem team = store.createFolder("Team", null);
            ConnectionEditorHost window = new ConnectionEditorHost(w.shell);
            window.setPreselected(team);
            window.setBlockOnOpen(false);
            window.open();
            try {
                org.eclipse.swt.widgets.Tree tree = StandInWindow.find(window.getShell(), org.eclipse.swt.widgets.Tree.class, t -> true);
                // Import starts only once Team is the single selected row, because the imported
                // connections go into the selected folder.
                assertTrue(w.waitFor(() -> tree.getSelectionCount() == 1 && tree.getSelection()[0].getText().equals("Team"), 5000));
                w.withDialogs(() -> StandInWindow.click(StandInWindow.toolItem(window.getShell(), "Import")), dialog -> {
                    StandInWindow.nth(dialog, Text.class, 0).setText(exported.toString());
                    StandInWindow.press(dialog, "Import");
                });
            } finally {
                window.close();
            }
            // Read from the store after the window has closed: Team must hold exactly the imported
            // connection.
            assertEquals(List.of("Into team"), store.getHierarchy().getChildren(store.findConnection(team.getId())).stream()
                    .map(SettingsItem::getName).toList());
        }
    }

    /** A wrong port ends in the code's own message, not a connection. */
    @Test
    void wrongPortReportsCouldNotConnect() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port; closing the socket leaves no listener there, so
        // connects to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ConnectionConfig config = saved("Nowhere", closedPort);
        OperationStatus status = new OperationStatus();
        // connect returns a future; a failed connect completes with null and records its error in
        // status, so get does not throw here.
        assertNull(manager.connect(config, ConnectionOperation.CONNECT, status).get(20, TimeUnit.SECONDS));
        assertFalse(status.isSuccess());
        assertTrue(status.getError().getMessage().startsWith("Could not connect to Nowhere"), status.getError().getMessage());
    }

    /** Connecting from the Connection Manager to a port where no server answers shows the failure, as Test Connection does. */
    @Test
    void managerShowsAFailedConnect() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (StandInWindow w = StandInWindow.open()) {
            ConnectionEditorHost window = new ConnectionEditorHost(w.shell);
            window.setPreselected(saved(ConnectionStore.getInstance(), "Nowhere", closedPort));
            window.setBlockOnOpen(false);
            window.open();
            try {
                assertTrue(w.waitFor(() -> window.getOpenTarget() != null, 5000));
                List<String> errors = new java.util.ArrayList<>();
                // The wait runs inside the action because the error dialog appears only after the
                // asynchronous connect fails; the handler named progress does nothing, and the one
                // named error records the dialog's text and closes it.
                w.withDialogs(() -> {
                    window.okPressed();
                    w.waitFor(() -> !errors.isEmpty(), 20_000);
                }, progress -> { }, error -> {
                    errors.add(StandInWindow.describe(error));
                    error.close();
                });
                assertEquals(1, errors.size(), "the failure was not shown");
                assertTrue(errors.get(0).startsWith("Connection failed") && errors.get(0).contains("| Could not connect to Nowhere"), errors.toString());
            } finally {
                window.close();
            }
        }
    }

    /** Job 2: a new connection filled From URI in the connection dialog is saved with what the URI said. */
    @Test
    void connectionDialogFromUriSaves() {
        ConnectionConfig defaults = ConnectionStore.newConnection(store.getRootItem().getId());
        Shell shell = new Shell(Display.getDefault());
        // The instance initializer runs right after ConnectionDialog's constructor, so the
        // defaults are applied before the folder items are set and the dialog opens.
        ConnectionDialog dialog = new ConnectionDialog(shell, manager) {
            {
                openWithDefaults(defaults);
            }
        };
        try {
            dialog.setFolderItems(manager.getConnections().stream().filter(ConnectionConfig::isFolder)
                    .map(ConnectionConfig::toConfig).toList());
            dialog.setBlockOnOpen(false);
            dialog.open();
            // The URI carries the server's port, connectTimeoutMS=4000 and w=majority; after
            // reload the assertions expect that port, 4000 and WriteConcern.MAJORITY.
            assertTrue(dialog.importUri("mongodb://127.0.0.1:" + server.getPort() + "/?w=majority&connectTimeoutMS=4000", false));
            StandInWindow.nth(dialog.getShell(), Text.class, 0).setText("From URI");
            dialog.okPressed();
            assertNull(dialog.getShell(), "Save left the dialog open");
            // The built connection is saved explicitly, then read back from the file below.
            manager.save(dialog.buildConnection());
        } finally {
            dialog.close();
            shell.dispose();
        }
        ConnectionConfig reloaded = new ConnectionManager(file).getConnections().stream()
                .filter(c -> "From URI".equals(c.getName())).findFirst().orElseThrow();
        assertEquals(server.getPort(), reloaded.getStandaloneServer().getPort());
        assertEquals(4000, reloaded.getConnectTimeout());
        assertEquals(com.mongodb.WriteConcern.MAJORITY, reloaded.getWriteConcern());
        // The parent stays the root item taken from the defaults.
        assertEquals(store.getRootItem().getId(), reloaded.getParentId());
    }

    /** Job 3: folders, duplicate, move (not into itself) and delete with the folder's content. */
    @Test
    void organiseConnections() {
        ConnectionConfig config = saved("Prod", server.getPort());
        SettingsItem team = store.createFolder("Team", null);
        SettingsItem inner = store.createFolder("Inner", team.getId());
        SettingsItem copy = store.duplicate(config.getId());
        assertEquals("Copy of Prod", copy.getName());
        assertTrue(store.move(copy, team.getId()));
        // inner is a child of team, so moving team into inner would create a cycle and must be
        // refused.
        assertFalse(store.move(team, inner.getId()), "a folder moved into its own sub-folder");

        ConnectionStore reloaded = new ConnectionStore(new ConnectionManager(file));
        // After reload, Team's children come in the order Inner, then Copy of Prod, because Inner
        // was added first.
        assertEquals(List.of("Inner", "Copy of Prod"), reloaded.getHierarchy().getChildren(reloaded.findConnection(team.getId()))
                .stream().map(SettingsItem::getName).toList());
        // Removing the folder also removes the copy inside it, while Prod at the root stays.
        manager.remove(team.getId());
        assertNull(store.findConnection(copy.getId()), "deleting a folder kept its connections");
        assertNotNull(store.findConnection(config.getId()));
    }

    /** Job 4: export to a file, import into another store, and the URI of a connection. */
    @Test
    void exportImportAndUri() throws Exception {
        ConnectionConfig config = saved("Export me", server.getPort());
        Shell shell = new Shell(Display.getDefault());
        try {
            ExportItemsDialog export = new ExportItemsDialog(shell, store);
            export.setItems(List.of(config));
            Path exported = home.resolve("out.connections");
            assertTrue(export.export(exported));

            ConnectionManager other = new ConnectionManager(home.resolve("other.settings"));
            ConnectionStore otherStore = new ConnectionStore(other);
            ImportDialog importDialog = new ImportDialog(shell, otherStore, null);
            importDialog.setBlockOnOpen(false);
            importDialog.open();
            Text fileText = StandInWindow.nth(importDialog.getShell(), Text.class, 0);
            fileText.setText(exported.toString());
            // Sending DefaultSelection, as Enter in the field would, lets the dialog act on the
            // typed path before importInto runs.
            fileText.notifyListeners(SWT.DefaultSelection, new org.eclipse.swt.widgets.Event());
            // importInto returns how many connections it added, which is one here.
            assertEquals(1, importDialog.importInto(otherStore.getRootItem().getId()));
            importDialog.close();
            ConnectionConfig imported = other.getConnections().stream().filter(c -> "Export me".equals(c.getName()))
                    .findFirst().orElseThrow();
            // The import gives the connection a new id, so the imported connection's id differs
            // from the exported one's.
            assertFalse(imported.getId().equals(config.getId()), "an imported connection keeps the exported id");
            assertEquals(server.getPort(), imported.getStandaloneServer().getPort());
        } finally {
            shell.dispose();
        }
        // Round trip: the URI built from the config must parse back to the same host and port.
        String uri = ExportUriDialog.toUri(config, false);
        ConnectionConfig parsed = manager.parseUri(uri).getKey();
        assertEquals("127.0.0.1", parsed.getStandaloneServer().getHost());
        assertEquals(server.getPort(), parsed.getStandaloneServer().getPort());
    }

    /** Job 5: a SOCKS proxy saved with a connection carries the connection; TLS switched on is used too. */
    @Test
    void proxyAndTlsSettingsAreUsedWhenConnecting() throws Exception {
        AtomicInteger relayed = new AtomicInteger();
        try (ServerSocket proxy = new ServerSocket(0)) {
            // The relay runs on a daemon thread so it never keeps the JVM alive; closing proxy at
            // the end of try ends its accept loop.
            Thread relay = new Thread(() -> socksRelay(proxy, relayed), "socks-relay");
            relay.setDaemon(true);
            relay.start();
            ConnectionConfig config = saved("Via proxy", server.getPort());
            config.setProxySettings(new CustomProxy(ProxyProtocol.SOCKS, "127.0.0.1", proxy.getLocalPort()));
            manager.save(config);
            // Reloading makes the connect below use the proxy settings as persisted, not the
            // object in memory.
            ConnectionConfig reloaded = new ConnectionManager(file).getConnection(config.getId());
            assertEquals(ProxyProtocol.SOCKS, reloaded.getProxySettings().getProtocol());
            Connection connection = manager.connectTo(reloaded, null, null);
            try {
                assertTrue(connection.getDatabaseNames().contains("shop"));
            } finally {
                connection.close();
            }
            // A count above zero shows the traffic went through the relay rather than straight to
            // the server.
            assertTrue(relayed.get() > 0, "the connection did not go through the saved proxy");
        }
        ConnectionConfig tls = saved("With TLS", server.getPort());
        tls.setSslEnabled(true);
        OperationStatus status = new OperationStatus();
        // The server speaks no TLS, so a connect with TLS switched on must come back null.
        assertNull(manager.connect(tls, ConnectionOperation.CONNECT, status).get(20, TimeUnit.SECONDS),
                "TLS switched on still connected to a server without TLS");
    }

    /** Job 5: an HTTP proxy saved with a connection carries the connection through CONNECT tunnels. */
    @Test
    void httpProxyIsUsedWhenConnecting() throws Exception {
        AtomicInteger relayed = new AtomicInteger();
        try (ServerSocket proxy = new ServerSocket(0)) {
            Thread relay = new Thread(() -> httpConnectRelay(proxy, relayed), "http-relay");
            relay.setDaemon(true);
            relay.start();
            ConnectionConfig config = saved("Via HTTP proxy", server.getPort());
            config.setProxySettings(new CustomProxy(ProxyProtocol.HTTP, "127.0.0.1", proxy.getLocalPort()));
            manager.save(config);
            ConnectionConfig reloaded = new ConnectionManager(file).getConnection(config.getId());
            // This uses the same future-based connect as the failure tests, but here it must
            // complete with a connection.
            Connection connection = manager.connect(reloaded, ConnectionOperation.CONNECT, new OperationStatus())
                    .get(20, TimeUnit.SECONDS);
            assertNotNull(connection, "no connection through the HTTP proxy");
            try {
                assertTrue(connection.getDatabaseNames().contains("shop"));
            } finally {
                connection.close();
            }
            assertTrue(relayed.get() > 0, "the connection did not go through the saved HTTP proxy");
        }
    }

    /**
     * Job 5: a Kerberos connection signs in with the program's JAAS login (Krb5LoginModule, the
     * user name from KerberosCallbackHandler); with no Kerberos realm here it fails at the login.
     */
    @Test
    void kerberosConnectionSignsInWithTheProgramsLogin() throws Exception {
        ConnectionConfig config = saved("Kerberos", server.getPort());
        config.setAuthMode(AuthMode.KERBEROS);
        config.setUser("alice");
        OperationStatus status = new OperationStatus();
        assertNull(manager.connect(config, ConnectionOperation.CONNECT, status).get(20, TimeUnit.SECONDS));
        assertTrue(status.getError().getMessage().startsWith("Could not connect to Kerberos"), status.getError().getMessage());
        Throwable login = status.getError();
        // Walks the cause chain up to the first LoginException; null means no login was tried.
        while (login != null && !(login instanceof javax.security.auth.login.LoginException)) {
            login = login.getCause();
        }
        assertNotNull(login, "no Kerberos login was tried");
        // A Krb5LoginModule frame in the exception's stack shows the failure came from that login
        // module.
        assertTrue(java.util.Arrays.stream(login.getStackTrace())
                .anyMatch(frame -> frame.getClassName().equals("com.sun.security.auth.module.Krb5LoginModule")),
                "the login did not use the program's Kerberos configuration");
    }

    /** A minimal HTTP proxy that answers CONNECT, counting the connections it carries. */
    private static void httpConnectRelay(ServerSocket proxy, AtomicInteger relayed) {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) {
                    head.append((char) in.read());
                }
                String[] target = head.toString().split(" ")[1].split(":");
                Socket remote = new Socket(target[0], Integer.parseInt(target[1]));
                // The 200 answer goes out before piping starts, because the client sends its own
                // traffic only once the tunnel is established.
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                relayed.incrementAndGet();
                // Two pipes, one per direction, carry the tunnel on their own threads while this
                // loop goes back to accept the next client.
                pipe(in, remote.getOutputStream());
                pipe(remote.getInputStream(), client.getOutputStream());
            } catch (Exception e) {
                // a closed proxy or a dropped client ends this connection only
            }
        }
    }

    /** A minimal SOCKS5 CONNECT relay without authentication, counting the connections it carries. */
    private static void socksRelay(ServerSocket proxy, AtomicInteger relayed) {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                OutputStream out = client.getOutputStream();
                // The greeting's first byte is skipped, then as many bytes as the next byte
                // counts.
                in.read();
                in.readNBytes(in.read());
                out.write(new byte[] {5, 0});
                // head holds the four bytes before the address, and its last byte chooses how the
                // address is read: 3 reads a length-prefixed name, 4 reads 16 bytes, anything else
                // reads 4 bytes.
                byte[] head = in.readNBytes(4);
                String host;
                if (head[3] == 3) {
                    host = new String(in.readNBytes(in.read()));
                } else {
                    byte[] ip = in.readNBytes(head[3] == 4 ? 16 : 4);
                    host = java.net.InetAddress.getByAddress(ip).getHostAddress();
                }
                byte[] portBytes = in.readNBytes(2);
                // The port is two bytes, high byte first, and the masks undo Java's signed bytes:
                // 0x69 and 0x89 read as 105 and -119, and the masks turn them into 105 * 256 + 137
                // = 27017.
                int port = ((portBytes[0] & 0xff) << 8) | (portBytes[1] & 0xff);
                Socket target = new Socket(host, port);
                out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                relayed.incrementAndGet();
                // client.getInputStream() is the same stream as in, so the bytes after the request
                // flow on to the target.
                pipe(client.getInputStream(), target.getOutputStream());
                pipe(target.getInputStream(), client.getOutputStream());
            } catch (Exception e) {
                // a closed proxy or a dropped client ends this connection only
            }
        }
    }

    /**
     * Copies one direction on a daemon thread until either side closes, so these pipes never keep
     * the test JVM running.
     */
    private static void pipe(InputStream from, OutputStream to) {
        Thread thread = new Thread(() -> {
            try {
                from.transferTo(to);
            } catch (Exception e) {
                // the other side closed
            }
        }, "socks-pipe");
        thread.setDaemon(true);
        thread.start();
    }
}
