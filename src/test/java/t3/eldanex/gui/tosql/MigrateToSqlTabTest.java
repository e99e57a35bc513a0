package t3.eldanex.gui.tosql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.StandInWindow;
import t3.utils.sqlexport.ConstraintHolder;
import t3.veltavio.SqlFormat;
import t3.utils.swt.tabs.ClosableTab;
import t3.veltavio.config.SqlConnection;
import t3.veltavio.config.SqlConnectionStore;
import task.model.MigrateToSqlJob;
import testsupport.Postgres;

/**
 * Issue 16, job 3: the MongoDB to SQL migration tab (opened behind the Ultimate-edition check):
 * a collection becomes tables as a .sql script that runs on PostgreSQL, with a revert script
 * that removes them again, and directly in a live PostgreSQL database.
 */
class MigrateToSqlTabTest {

    @TempDir
    Path folder;

    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void collection() throws Exception {
        w = StandInWindow.openInTempHome();
        try (MongoClient client = MongoClients.create(w.server.getUri())) {
            var people = client.getDatabase("tosql").getCollection("people");
            people.drop();
            people.insertMany(List.of(
                    new Document("_id", 1).append("name", "Ada").append("age", 36).append("address", new Document("city", "London")),
                    new Document("_id", 2).append("name", "Alan").append("age", 41).append("address", new Document("city", "Wilmslow"))));
        }
        // The collection is selected once for the class. The jobs below name it directly by
        // connection id, database and collection.
        w.selectCollection("tosql", "people");
    }

    private static MigrateToSqlTab open(MigrateToSqlJob job) {
        AppWindow window = w.window;
        // A bare tab item is created in the window's tab folder and handed to
        // MigrateToSqlTab.create, instead of opening the tab through the menu.
        ClosableTab item = window.getTabFolder().createTab(window.getTabFolder().getTabContainer());
        return MigrateToSqlTab.create(window.getTabFolder().getTabContainer(), item, null, job);
    }

    private static List<String> tables(Connection jdbc, String schema) throws Exception {
        List<String> names = new ArrayList<>();
        // The JDBC metadata lists only objects of type TABLE in the given schema. The null catalog
        // and the "%" pattern match every catalog and name.
        try (ResultSet tables = jdbc.getMetaData().getTables(null, schema, "%", new String[] {"TABLE"})) {
            while (tables.next()) {
                names.add(tables.getString("TABLE_NAME"));
            }
        }
        return names;
    }

    private static int count(Connection jdbc, String table) throws Exception {
        // The table name is concatenated into the SQL, so callers pass only fixed names.
        try (ResultSet rows = jdbc.createStatement().executeQuery("SELECT count(*) FROM " + table)) {
            // count(*) always returns exactly one row, so the result of next() is not checked.
            rows.next();
            return rows.getInt(1);
        }
    }

    /** The unit editor's "Run monitored export" writes the script; its revert writes the script that drops the tables. */
    @Test
    void collectionBecomesASqlScriptThatRunsAndReverts() throws Exception {
        Postgres server = Postgres.get();
        // A separate database per test keeps the script run apart from the live test's database.
        server.createDatabase("scripted");
        MigrateToSqlJob job = new MigrateToSqlJob("SQL Migration");
        job.setFormat(SqlFormat.POSTGRESQL);
        ConstraintHolder unit = job.addUnit(w.connection.getId(), "tosql", "people");
        // With exportToServer false, the export writes files into the temporary folder instead of
        // going to a connection.
        job.getTarget().setExportToServer(false);
        job.getTarget().setTargetDirectory(folder.toString());
        unit.setTargetFileName("people.sql");
        MigrateToSqlTab tab = open(job);
        try {
            tab.openUnit(unit);
            w.pump();
            Path script = folder.resolve("people.sql");
            StandInWindow.click(StandInWindow.toolItem(tab, "Run monitored export (with logs and option to revert)"));
            // The export runs in the background. The test waits up to 15 seconds for the script
            // file, one column mapping on the job and an enabled revert tool item.
            assertTrue(w.waitFor(() -> Files.exists(script) && job.getColumnMappings().size() == 1
                    && StandInWindow.findAll(tab, org.eclipse.swt.widgets.ToolBar.class, x -> true).stream().flatMap(b -> List.of(b.getItems()).stream())
                            .anyMatch(i -> "Revert most recent monitored export".equals(i.getToolTipText()) && i.getEnabled()), 15000),
                    "the export ends with a revert to offer");
            String sql = Files.readString(script);
            try (Connection jdbc = server.connect("scripted")) {
                // The whole script is sent in a single execute call, which the PostgreSQL JDBC
                // driver accepts for several semicolon-separated statements.
                jdbc.createStatement().execute(sql);
                assertTrue(tables(jdbc, "public").contains("people"), tables(jdbc, "public").toString());
                // Both documents, Ada and Alan, must become rows.
                assertEquals(2, count(jdbc, "people"));
            }

            List<String> seen = new ArrayList<>();
            // The revert reports through a dialog, so the action waits up to 10 seconds for the
            // handler to record it. The handler closes the dialog so the action is not left
            // blocked.
            w.withDialogs(() -> {
                StandInWindow.click(StandInWindow.toolItem(tab, "Revert most recent monitored export"));
                w.waitFor(() -> !seen.isEmpty(), 10000);
            }, d -> {
                seen.add(StandInWindow.describe(d));
                d.close();
            });
            // The revert script is expected next to the export, named after the target file with
            // _revert added.
            Path revert = folder.resolve("people_revert.sql");
            assertTrue(!seen.isEmpty(), "the revert script is reported");
            // The report dialog must name the revert script's path.
            assertTrue(seen.get(0).contains(revert.toString()), seen.toString());
            try (Connection jdbc = server.connect("scripted")) {
                jdbc.createStatement().execute(Files.readString(revert));
                assertFalse(tables(jdbc, "public").contains("people"), tables(jdbc, "public").toString());
            }
        } finally {
            tab.dispose();
        }
    }

    /** Clicks a link drawn as a StyledText of the unit editor. */
    private static void clickLink(MigrateToSqlTab tab, String text) {
        // Links are matched by their exact text. A missing link fails with its text in the
        // message.
        org.eclipse.swt.custom.StyledText link = StandInWindow.findAll(tab, org.eclipse.swt.custom.StyledText.class, x -> true).stream()
                .filter(t -> text.equals(t.getText())).findFirst().orElseThrow(() -> new AssertionError("no link " + text));
        org.eclipse.swt.widgets.Event event = new org.eclipse.swt.widgets.Event();
        // Button 1 with MouseDown followed by MouseUp imitates a left click, and pumping then runs
        // whatever the link's listeners scheduled.
        event.button = 1;
        link.notifyListeners(org.eclipse.swt.SWT.MouseDown, event);
        link.notifyListeners(org.eclipse.swt.SWT.MouseUp, event);
        w.pump();
    }

    /**
     * A live target: the unit editor connects the saved SQL connection and picks the database;
     * "Run monitored export" creates the table with the documents' values, and its revert drops it.
     */
    @Test
    void collectionBecomesTablesInALiveDatabaseAndTheRevertDropsThem() throws Exception {
        Postgres server = Postgres.get();
        server.createDatabase("live");
        // The password is not part of the connection object. It is stored separately through
        // setPassword, keyed by the connection's id.
        SqlConnection connection = new SqlConnection(null, "pg target", server.url("live"), Postgres.USER);
        SqlConnectionStore.getInstance().save(connection);
        SqlConnectionStore.getInstance().setPassword(connection.getId(), Postgres.PASSWORD);
        MigrateToSqlJob job = new MigrateToSqlJob("SQL Migration");
        ConstraintHolder unit = job.addUnit(w.connection.getId(), "tosql", "people");
        job.getTarget().setExportToServer(true);
        job.getTarget().setTargetConnectionId(connection.getId());
        MigrateToSqlTab tab = open(job);
        try (Connection jdbc = server.connect("live")) {
            tab.openUnit(unit);
            w.pump();
            clickLink(tab, "Connect a server on the overview tab ...");
            // The job's format is not set in this test, so its becoming POSTGRESQL shows that the
            // connect step reached the server.
            assertTrue(w.waitFor(() -> job.getFormat() == SqlFormat.POSTGRESQL, 10000), "the target is connected");
            w.withDialogs(() -> clickLink(tab, "Select a target database ..."), select -> {
                org.eclipse.swt.widgets.Table databases = StandInWindow.find(select, org.eclipse.swt.widgets.Table.class, x -> true);
                // The dialog lists the target databases. public is selected with an explicit
                // Selection event, because setSelection alone notifies no listener.
                for (int i = 0; i < databases.getItemCount(); i++) {
                    if ("public".equals(databases.getItem(i).getText())) {
                        databases.setSelection(i);
                        databases.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
                    }
                }
                StandInWindow.press(select, "OK");
            });
            assertEquals("public", unit.getTargetDatabaseName());

            StandInWindow.click(StandInWindow.toolItem(tab, "Run monitored export (with logs and option to revert)"));
            assertTrue(w.waitFor(() -> {
                try {
                    // Metadata or query errors while the table is still being created count as not
                    // ready, and the wait retries.
                    return tables(jdbc, "public").contains("people") && count(jdbc, "people") == 2;
                } catch (Exception e) {
                    return false;
                }
            }, 15000), "the table was created");
            // ORDER BY 1 sorts on the first column, and the first row is expected to be Ada with
            // age 36.
            try (ResultSet rows = jdbc.createStatement().executeQuery("SELECT * FROM people ORDER BY 1")) {
                assertTrue(rows.next());
                assertEquals("Ada", rows.getString("name"));
                assertEquals(36, rows.getInt("age"));
            }

            // The revert item becomes enabled only after the export finishes, so the test waits
            // for it before clicking.
            assertTrue(w.waitFor(() -> StandInWindow.findAll(tab, org.eclipse.swt.widgets.ToolBar.class, x -> true).stream()
                    .flatMap(b -> List.of(b.getItems()).stream())
                    .anyMatch(i -> "Revert most recent monitored export".equals(i.getToolTipText()) && i.getEnabled()), 10000));
            // This revert asks for confirmation first, and the handler answers OK.
            w.withDialogs(() -> StandInWindow.click(StandInWindow.toolItem(tab, "Revert most recent monitored export")), confirm -> StandInWindow.press(confirm, "OK"));
            assertTrue(w.waitFor(() -> {
                try {
                    return !tables(jdbc, "public").contains("people");
                } catch (Exception e) {
                    return false;
                }
            }, 10000), "the revert dropped the table");
        } finally {
            tab.dispose();
            // Removing the saved connection keeps the shared store from carrying it into other
            // tests.
            SqlConnectionStore.getInstance().remove(connection.getId());
        }
    }
}
