/*
 * Builds a TableSchema of one table over the client's JDBC connection. It first reads the table's
 * columns and then its primary key. A table without readable columns fails, while a table without
 * a primary key is returned with no key set.
 */
package app.veltavio;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import t3.veltavio.client.SqlClient;
import t3.veltavio.column.JdbcType;
import t3.veltavio.column.TableSchema;

/**
 * Reads the columns and primary key of a SQL table from the database's metadata.
 */
public class SqlSchemaReader {

    private final SqlClient client;
    private final String catalog;
    private final String schema;
    private final String table;

    /**
     * Instances are made only through create; the reader only keeps its arguments, and nothing is
     * read until readSchema is called.
     */
    private SqlSchemaReader(SqlClient client, String catalog, String schema, String table) {
        this.client = client;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
    }

    public static SqlSchemaReader create(SqlClient client, String catalog, String schema, String table) {
        return new SqlSchemaReader(client, catalog, schema, table);
    }

    public TableSchema readSchema() throws SQLException {
        // A missing client is reported as a SQLException, so callers need only the one failure
        // type.
        if (client == null) {
            throw new SQLException("Not connected to a SQL database");
        }
        DatabaseMetaData meta = client.getJdbcConnection().getMetaData();
        TableSchema result = new TableSchema(table);
        // Empty catalog and schema names become null, which JDBC reads as "do not narrow the
        // search by it"; the "%" pattern asks for every column of the table.
        try (ResultSet columns = meta.getColumns(emptyToNull(catalog), emptyToNull(schema), table, "%")) {
            while (columns.next()) {
                // The JDBC type code is mapped to JdbcType, and the column keeps the database's
                // own type name and size with it.
                JdbcType type = JdbcType.byCode(columns.getInt("DATA_TYPE"));
                result.addColumn(columns.getString("COLUMN_NAME"), type, columns.getString("TYPE_NAME"),
                        columns.getInt("COLUMN_SIZE"));
            }
        }
        // A table with no columns read, e.g. a misspelled name, fails here rather than giving an
        // empty schema.
        if (result.getColumns().isEmpty()) {
            throw new SQLException("The table " + table + " has no columns or can't be read");
        }
        // Metadata rows may come in any order, so KEY_SEQ orders the key columns: rows (2, "b")
        // and (1, "a") give the key ["a", "b"].
        Map<Short, String> key = new TreeMap<>();
        try (ResultSet keys = meta.getPrimaryKeys(emptyToNull(catalog), emptyToNull(schema), table)) {
            while (keys.next()) {
                key.put(keys.getShort("KEY_SEQ"), keys.getString("COLUMN_NAME"));
            }
        }
        // Without primary-key rows the schema's primary key is left unset.
        if (!key.isEmpty()) {
            result.setPrimaryKey(new ArrayList<>(key.values()));
        }
        return result;
    }

    private static String emptyToNull(String text) {
        return text == null || text.isEmpty() ? null : text;
    }

}
