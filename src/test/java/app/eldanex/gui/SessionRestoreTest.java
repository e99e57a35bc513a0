/*
 * Checks that the main window's tabs are saved with the session state and open again at the next
 * start. Every start goes through start, which resets the window instance and points
 * SessionStateManager at a state path before opening a window, so starts that share a path share
 * saved tabs. The tests save explicitly before closing a window, then start again and read the tab
 * folder through tabs, titles and content. The last two tests call TabRegistry.saveTabs and
 * restoreTabs directly on descriptor maps: one with its connection id swapped to an unreachable
 * server, one for a JSON import tab.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.history.CollectionHistoryTab;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import standin.mongo.MongoStandIn;
import t3.eldanex.gui.sqltab.SqlTab;
import t3.utils.connman.hosts.Server;
import task.model.JsonImportJob;
import t3.utils.export.FileSource;
import t3.utils.export.ImportJob;
import t3.utils.export.InsertionMode;
import t3.utils.export.importer.JsonImportTab2;
import t3.utils.export.operations.ImportConfig;
import t3.utils.export.operations.JsonImportOperation;
import t3.utils.services.SessionStateManager;
import t3.utils.tabs.PersistableRegistry;
import t3.utils.tree.ProjectNode;

/**
 * Issue 4: the tabs of the last session open again at the next start (their saved descriptors),
 * and none when the session was cleared (session restore off).
 */
class SessionRestoreTest {

    @BeforeAll
    static void tempHome() throws Exception {
        // Set once for the class; each test opens and closes its own windows in
        // try-with-resources.
        StandInWindow.useTempHome();
    }

    /** A start: the launcher reads the last session before it builds the window. */
    private static StandInWindow start(Path state) {
        // Without clearing the instance, open would not build a fresh main window. initialize must
        // run before open, because the window reads the saved session while it is built.
        AppWindow.setInstance(null);
        SessionStateManager.initialize(state);
        return StandInWindow.open();
    }

    /** The kinds of the main window's tabs, in order. */
    private static List<String> tabs(StandInWindow w) {
        // Compares control class names rather than titles, so the check is about which kinds of
        // tab came back and in what order.
        return Arrays.stream(w.window.getTabFolder().getTabs()).map(tab -> tab.getControl().getClass().getSimpleName()).toList();
    }

    private static List<String> titles(StandInWindow w) {
        return Arrays.stream(w.window.getTabFolder().getTabs()).map(CTabItem::getText).toList();
    }

    /**
     * Returns the first tab whose control has the given type; orElseThrow fails the test when no
     * such tab is open.
     */
    private static <T> T content(StandInWindow w, Class<T> type) {
        return Arrays.stream(w.window.getTabFolder().getTabs()).map(CTabItem::getControl).filter(type::isInstance)
                .map(type::cast).findFirst().orElseThrow();
    }

    @Test
    void tabsOfTheLastSessionOpenAgain(@TempDir Path dir) {
        // One state path serves all three starts of this test, so each start sees what the one
        // before it saved or cleared.
        Path state = dir.resolve("state");
        UUID id;
        try (StandInWindow w = start(state)) {
            MainWindowJobsTest.addedTabs(w, () -> UpdateCheckTest.menuItem(w, "Help", "Quickstart")
                    .notifyListeners(SWT.Selection, new Event()));
            // Popping the Operations section out adds the TreeSectionBuilder tab, whose title is
            // later checked as "Operations".
            SidebarTest.pressTool(w.window.getLayout().getOperationsSection(), "Pop out into full tab");
            // A separate client inserts a document so shop.orders exists before the tree selects
            // it.
            try (com.mongodb.client.MongoClient client = com.mongodb.client.MongoClients.create(w.server.getUri())) {
                client.getDatabase("shop").getCollection("orders").insertOne(new org.bson.Document("a", 1));
            }
            w.selectCollection("shop", "orders");
            // Opens the SqlTab; pump processes pending UI events so the tab exists before
            // Collection History is requested.
            w.window.runInCurrentTab("test");
            w.pump();
            w.menuItem("Collection", "Collection History").notifyListeners(SWT.Selection, new Event());
            w.pump();
            assertEquals(List.of("QuickstartPage", "TreeSectionBuilder", "SqlTab", "CollectionHistoryTab"), tabs(w));
            // Kept so the saved connection can be found and checked after this window and its
            // server are gone.
            id = w.connection.getId();
            // the exit saves the session
            SessionStateManager.getInstance().save();
        }

        // the saved connection's server is up again (on another port)
        try (MongoStandIn server = MongoStandIn.start()) {
            // The first server stopped with the window, so the saved configuration is pointed at a
            // new server's port; otherwise the restored tabs could not connect.
            ConnectionConfig saved = ConnectionManager.getInstance().getConnection(id);
            saved.setStandaloneServer(new Server("127.0.0.1", server.getPort()));
            ConnectionManager.getInstance().save(saved);
            try (StandInWindow w = start(state)) {
                assertEquals(List.of("QuickstartPage", "TreeSectionBuilder", "SqlTab", "CollectionHistoryTab"), tabs(w));
                // Only the first two titles are checked.
                assertEquals(List.of("Quickstart", "Operations"), titles(w).subList(0, 2));
                // the restored tabs open their connection again; the history reloads on it
                SqlTab sql = content(w, SqlTab.class);
                // The restored tab opens its connection asynchronously, hence the wait.
                assertTrue(w.waitFor(() -> sql.getConnection() != null, 10_000), "the SQL tab got no connection");
                assertEquals(id, sql.getConnection().getId());
                CollectionHistoryTab history = content(w, CollectionHistoryTab.class);
                assertEquals(id, history.getConnection().getId());
                // the two restored tabs share one connection: one node for it in the server tree
                w.pump();
                // Counts top-level tree items whose ProjectNode has this connection id; a count of
                // 1 means both restored tabs reuse one connection.
                assertEquals(1, Arrays.stream(w.window.getTreePanel().getTree().getItems())
                        .filter(item -> item.getData() instanceof ProjectNode node && id.equals(node.getConnection().getId())).count());
                StandInWindow.press(history, "Reload Collection History");
                assertNotNull(StandInWindow.find(history, Table.class, t -> true), "no history table after the reload");
                // a closed restored tab is no longer saved with the session
                assertTrue(w.window.getTabFolder().closeTab(sql.getTabItem(), false));
                // Once the tab is closed it must leave the registry, since the registry is what
                // the next save writes.
                assertFalse(PersistableRegistry.getRegistered().contains(sql), "the closed tab is still saved");
            }
        }

        // Initializing on the same path and clearing it stands for session restore being off, so
        // the next start must show no tabs.
        SessionStateManager.initialize(state);
        SessionStateManager.getInstance().clear();
        try (StandInWindow w = start(state)) {
            assertEquals(List.of(), tabs(w), "session restore off: a fresh window");
        }
    }

    /** Closing the main window keeps its tabs: the launcher's save after the dispose does not drop them. */
    @Test
    void tabsStaySavedWhenTheWindowIsClosed(@TempDir Path dir) {
        Path state = dir.resolve("state");
        try (StandInWindow w = start(state)) {
            MainWindowJobsTest.addedTabs(w, () -> UpdateCheckTest.menuItem(w, "Help", "Quickstart")
                    .notifyListeners(SWT.Selection, new Event()));
            // Closing through withDialogs answers any dialog the close raises; seen explains a
            // failure to close.
            List<String> seen = w.withDialogs(w.shell::close);
            assertTrue(w.shell.isDisposed(), "the window did not close: " + seen);
            // the launcher's shutdown saves once the event loop has ended
            SessionStateManager.getInstance().save();
        }
        // Only the Quickstart tab was open, and it survives the save made after the shell was
        // disposed.
        try (StandInWindow w = start(state)) {
            assertEquals(List.of("QuickstartPage"), tabs(w));
        }
    }

    /** A restored tab whose connection can't be opened (its server is down) says so, and stays without one. */
    @Test
    void restoredTabWhoseServerIsDownShowsTheFailure() {
        try (StandInWindow w = StandInWindow.open()) {
            // The config is copied from the running server and then pointed at the port of a
            // server that is started and at once closed, so nothing should answer there.
            ConnectionConfig down = StandInWindow.config(w.server);
            try (MongoStandIn gone = MongoStandIn.start()) {
                down.setStandaloneServer(new Server("127.0.0.1", gone.getPort()));
            }
            // A short selection timeout makes the failed connect report quickly, well within the
            // ten-second wait.
            down.setServerSelectionTimeout(500);
            ConnectionManager.getInstance().save(down);
            w.connection.getDatabase("shop").getCollection("orders").insertOne(new org.bson.Document("a", 1));
            w.selectCollection("shop", "orders");
            w.window.runInCurrentTab("test");
            w.pump();
            // The last descriptor belongs to the SqlTab just opened; swapping its connectionId
            // makes the restore use the unreachable configuration.
            Map<String, Object> saved = TabRegistry.saveTabs(w.window.getTabFolder()).getLast();
            saved.put("connectionId", down.getId().toString());
            boolean[] shown = {false};
            List<String> seen = w.withDialogs(() -> {
                TabRegistry.restoreTabs(w.window, List.of(saved));
                // The failure is reported asynchronously, so the restore waits until the dialog
                // handler has run before withDialogs returns.
                w.waitFor(() -> shown[0], 10_000);
            }, dialog -> {
                shown[0] = true;
                dialog.close();
            });
            assertTrue(seen.stream().anyMatch(d -> d.startsWith("Connection failed")), seen.toString());
            CTabItem[] open = w.window.getTabFolder().getTabs();
            // Restored tabs are appended, so the last tab is the restored SqlTab, which must have
            // no connection.
            assertNull(((SqlTab) open[open.length - 1].getControl()).getConnection());
        }
    }

    /** Issue 66: a restored import tab ends its restore once its connection is back, and may be refreshed again. */
    @Test
    void restoredImportTabIsRefreshableOnceItsConnectionIsBack(@TempDir Path dir) {
        try (StandInWindow w = StandInWindow.open()) {
            // An import job with one JSON operation that overwrites existing documents in
            // shop.orders, reading orders.json in the temp directory.
            ImportJob importJob = new ImportJob(List.of(new JsonImportOperation(false, new ImportConfig(w.connection.getId(),
                    "shop", "orders", InsertionMode.OVERWRITE_EXISTING), FileSource.fromPath(dir.resolve("orders.json")))));
            DataTabManager.getInstance().openJsonImport(null, new JsonImportJob("JSON import", importJob.getSettings()));
            w.pump();
            // A save-and-restore round trip of the import tab, the same path a new start would
            // take.
            Map<String, Object> saved = TabRegistry.saveTabs(w.window.getTabFolder()).getLast();
            TabRegistry.restoreTabs(w.window, List.of(saved));
            JsonImportTab2 restored = (JsonImportTab2) w.window.getTabFolder().getTabs()[w.window.getTabFolder().getTabs().length - 1].getControl();
            assertTrue(w.waitFor(() -> restored.getConnection() != null, 10_000), "the restored tab got no connection");
            w.pump();
            // canRefresh turning true shows the restore has ended once the connection arrived.
            assertTrue(restored.canRefresh(), "the restored tab is still restoring");
        }
    }
}
