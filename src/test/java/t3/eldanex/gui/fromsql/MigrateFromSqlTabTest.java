/*
 * Checks that the SQL migration tab copies the checked PostgreSQL tables into MongoDB collections
 * of a chosen target database. A PostgreSQL database is filled with three tables. A SqlConnection
 * to it is saved, with its password, in SqlConnectionStore, and MigrateFromSqlTab is built in a
 * new tab of the window that the class opens once. The test then checks two of the three tables,
 * types the target database into the combo and runs the task. It polls the target database until
 * the expected document counts appear, then reads the typed values back.
 */
package t3.eldanex.gui.fromsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


import app.eldanex.gui.AppWindow;
import app.eldanex.gui.StandInWindow;
import t3.utils.swt.tabs.ClosableTab;
import t3.veltavio.config.SqlConnection;
import t3.veltavio.config.SqlConnectionStore;
import task.model.MigrateFromSqlJob;
import testsupport.Postgres;

/**
 * Issue 16, job 2: the SQL to MongoDB migration tab (opened behind the Ultimate-edition check)
 * lists the tables of the SQL connection; the checked ones become collections of the target
 * database with their rows as typed documents.
 */
class MigrateFromSqlTabTest {

    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void open() throws Exception {
        w = StandInWindow.openInTempHome();
    }

    @Test
    void checkedTablesBecomeCollections() throws Exception {
        Postgres server = Postgres.get();
        server.createDatabase("fromsql");
        server.execute("fromsql",
                "CREATE TABLE customers (id integer PRIMARY KEY, name varchar(40), born date, vip boolean)",
                "INSERT INTO customers VALUES (1, 'Ada', '1815-12-10', true), (2, 'Alan', '1912-06-23', false)",
                "CREATE TABLE orders (id bigint PRIMARY KEY, customer integer, total double precision)",
                "INSERT INTO orders VALUES (10, 1, 12.5), (11, 2, 3.25), (12, 1, 7)",
                "CREATE TABLE skipped (id integer)");
        // Dropping the target first means the counts awaited below can only come from this run,
        // not from an earlier one.
        w.connection.getDatabase("migrated").drop();
        SqlConnection connection = new SqlConnection(null, "pg migration", server.url("fromsql"), Postgres.USER);
        SqlConnectionStore.getInstance().save(connection);
        // The password is stored apart from the connection, under its id, and the tab receives
        // that id rather than the object.
        SqlConnectionStore.getInstance().setPassword(connection.getId(), Postgres.PASSWORD);
        w.connection.getDatabase("shop").createCollection("seed");
        w.selectCollection("shop", "seed");
        AppWindow window = w.window;
        ClosableTab item = window.getTabFolder().createTab(window.getTabFolder().getTabContainer());
        MigrateFromSqlTab tab = MigrateFromSqlTab.create(window.getTabFolder().getTabContainer(), item, connection.getId(),
                new MigrateFromSqlJob("SQL Migration"));
        try {
            Table tables = StandInWindow.find(tab, Table.class, x -> true);
            // The table list fills asynchronously, so the test polls for up to 10 seconds until
            // all three tables are listed.
            assertTrue(w.waitFor(() -> tables.getItemCount() == 3, 10000), "the tables are listed");
            for (TableItem row : tables.getItems()) {
                // Every row is checked except the one ending in "skipped", so exactly customers
                // and orders are migrated.
                row.setChecked(!row.getText(0).endsWith("skipped"));
            }
            StandInWindow.find(tab, Combo.class, x -> true).setText("migrated");
            StandInWindow.click(StandInWindow.toolItem(tab, "Run the task now"));
            List<Document> customers;
            List<Document> orders;
            var db = w.connection.getDatabase("migrated");
            // Both counts are awaited together: orders must hold its 3 inserted rows and customers
            // its 2.
            assertTrue(w.waitFor(() -> db.getCollection("orders").countDocuments() == 3
                    && db.getCollection("customers").countDocuments() == 2, 10000), "the tables were migrated");
            customers = db.getCollection("customers").find().sort(new Document("id", 1)).into(new ArrayList<>());
            orders = db.getCollection("orders").find().sort(new Document("id", 1)).into(new ArrayList<>());
            assertTrue(db.listCollectionNames().into(new ArrayList<>()).stream().noneMatch("skipped"::equals));
            assertEquals("Ada", customers.get(0).get("name"));
            assertEquals(Boolean.TRUE, customers.get(0).get("vip"));
            // A SQL date column must arrive as a BSON date, read back as java.util.Date; if it
            // does not, the message shows the value found.
            assertTrue(customers.get(0).get("born") instanceof java.util.Date, String.valueOf(customers.get(0).get("born")));
            // The bigint id comes back as a Long (10L) while the integer customer column stays an
            // Integer (1), so the column widths are kept.
            assertEquals(10L, orders.get(0).get("id"));
            assertEquals(12.5, orders.get(0).get("total"));
            assertEquals(1, orders.get(0).get("customer"));
        } finally {
            // Cleanup runs even when an assertion fails, so the saved connection does not stay in
            // the store for later tests.
            tab.dispose();
            SqlConnectionStore.getInstance().remove(connection.getId());
        }
    }
}
