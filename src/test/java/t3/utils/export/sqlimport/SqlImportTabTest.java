/*
 * Creates a PostgreSQL table whose seven columns cover several types, then saves a SQL connection
 * and its password. It builds an import unit for that table and opens the SQL import tab for the
 * job. Once the tab has read the columns, the unit from the tab's state runs as a batch into
 * shop.orders_sql. The documents are then checked for numbers, booleans, timestamps and text. The
 * SQL connection is removed at the end so it does not stay in the store.
 */
package t3.utils.export.sqlimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


import app.eldanex.gui.AppWindow;
import app.eldanex.gui.StandInWindow;
import t3.utils.export.ImportBatch;
import t3.utils.export.InsertionMode;
import t3.utils.export.units.ImportUnit;
import t3.utils.export.units.TargetSpec;
import t3.utils.swt.tabs.ClosableTab;
import t3.veltavio.config.SqlConnection;
import t3.veltavio.config.SqlConnectionStore;
import task.model.SqlImportJob;
import testsupport.Postgres;

/**
 * Issue 14, job 4: a saved SQL import task opens in the SQL import tab (behind the Pro-edition
 * check of the SQL import), which reads the table's columns; the unit the tab holds imports the
 * rows into the collection with their types.
 */
class SqlImportTabTest {

    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void open() throws Exception {
        w = StandInWindow.openInTempHome();
    }

    @Test
    void tableRowsBecomeDocumentsWithTheirTypes() throws Exception {
        Postgres server = Postgres.get();
        server.createDatabase("sqlimp");
        // Row 1 has a NULL note. Row 2 has a qty of 12000000000, above the int range, which must
        // arrive as a Long.
        server.execute("sqlimp", "CREATE TABLE orders (id integer PRIMARY KEY, item text, price numeric(8,2), qty bigint,"
                        + " paid boolean, created timestamp, note text)",
                "INSERT INTO orders VALUES (1, 'pen', 2.50, 3, true, '2024-05-01 10:00:00', NULL),"
                        + " (2, 'ink', 7.00, 12000000000, false, '2024-06-02 11:30:00', 'blue')");
        SqlConnection connection = new SqlConnection(null, "pg import", server.url("sqlimp"), Postgres.USER);
        SqlConnectionStore.getInstance().save(connection);
        // The password is stored apart from the connection, under its id.
        SqlConnectionStore.getInstance().setPassword(connection.getId(), Postgres.PASSWORD);

        AppWindow window = w.window;
        ImportUnit unit = new ImportUnit();
        unit.setSqlConnectionId(connection.getId());
        unit.setSourceCatalog("sqlimp");
        unit.setSourceSchema("public");
        unit.setSourceTable("orders");
        // DROP_EXISTING_COLLECTION makes the test repeatable on a server that already holds
        // orders_sql.
        unit.setTarget(new TargetSpec(w.connection.getId(), "shop", "orders_sql", InsertionMode.DROP_EXISTING_COLLECTION));
        SqlImportJob job = new SqlImportJob("SQL import of orders", new ImportBatch(List.of(unit)).toConfig());

        // The tab item is made first and handed to the tab.
        ClosableTab item = window.getTabFolder().createTab(window.getTabFolder().getTabContainer());
        SqlImportTab tab = SqlImportTab.createForJob(window.getTabFolder().getTabContainer(), item, job.getImportBatch(), job);
        try {
            // Polls buildState until its unit lists 7 fields, one per table column. The raw Map
            // cast is unchecked.
            assertTrue(w.waitFor(() -> {
                List<?> fields = ImportUnit.fromMap((Map) tab.buildState().get("importUnit")).getFields();
                return fields != null && fields.size() == 7;
            }, 10000), "the tab reads the table's columns");

            // The unit as the tab now holds it, with the columns it read, is what runs.
            ImportUnit edited = ImportUnit.fromMap((Map) tab.buildState().get("importUnit"));
            window.runImportJob(new ImportBatch(List.of(edited)), true);
            List<Document> orders;
            // There is no wait here, so the test depends on the run having written its documents
            // when runImportJob returns.
            orders = w.connection.getDatabase("shop").getCollection("orders_sql").find().sort(new Document("id", 1))
                    .into(new ArrayList<>());
            assertEquals(2, orders.size());
            Document pen = orders.get(0);
            assertEquals(1, pen.get("id"));
            assertEquals("pen", pen.get("item"));
            // numeric(8,2) can come back as a Decimal128, a double or a string.
            // BigDecimal.compareTo ignores scale, so both "2.5" and "2.50" pass.
            assertEquals(0, new java.math.BigDecimal("2.50").compareTo(new java.math.BigDecimal(pen.get("price").toString())),
                    String.valueOf(pen.get("price")));
            // Read through Number because qty 3 may be stored as an Integer or a Long. Row 2's
            // value must be a Long, as checked below.
            assertEquals(3L, ((Number) pen.get("qty")).longValue());
            assertEquals(Boolean.TRUE, pen.get("paid"));
            assertTrue(pen.get("created") instanceof java.util.Date, String.valueOf(pen.get("created")));
            assertEquals(12000000000L, orders.get(1).get("qty"));
            assertEquals("blue", orders.get(1).get("note"));
        } finally {
            tab.dispose();
            SqlConnectionStore.getInstance().remove(connection.getId());
        }
    }
}
