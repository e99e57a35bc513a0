/*
 * Wraps an open SqlClient for writing. The dialect is read once in the constructor, and
 * listDatabases and useDatabase choose between schemas and catalogs by that dialect. useDatabase
 * changes the current schema or catalog of the JDBC connection, so it affects the statements run
 * after it through execute or executeAll. SQL errors become SqlException carrying the driver's
 * message and, for statements, the SQL text.
 */
package t3.veltavio.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

import app.veltavio.SqlException;
import app.veltavio.SqlStatement;
import t3.veltavio.SqlFormat;
import t3.veltavio.client.SqlClient;

/**
 * The SQL database a migration writes to: an open session, the dialect of its product, the
 * databases (catalogs or schemas) it offers and the running of statements in one of them.
 */
public class SqlDatabase {

    private final SqlClient client;
    private final SqlFormat format;

    public SqlDatabase(SqlClient client) {
        this.client = client;
        SqlFormat detected;
        try {
            // The product name from the driver picks the dialect; if the metadata can't be read,
            // the JDBC URL is passed to forProduct instead.
            detected = SqlFormat.forProduct(client.getJdbcConnection().getMetaData().getDatabaseProductName());
        } catch (SQLException e) {
            detected = SqlFormat.forProduct(client.getSettings().getJdbcUrl());
        }
        this.format = detected;
    }

    public SqlClient getClient() {
        return client;
    }

    public String getName() {
        return client.getSettings().getName();
    }

    /** The dialect of the database's product. */
    public SqlFormat getFormat() {
        return format;
    }

    public boolean isClosed() {
        return !client.isOpen();
    }

    /** The driver's description of the database; null when it can't be read. */
    public DatabaseMetaData getMetaData() {
        try {
            return client.getJdbcConnection().getMetaData();
        } catch (SQLException e) {
            Logger.warn(e, "Could not read the metadata of {}", getName());
            return null;
        }
    }

    /** Whether the dialect keeps tables in schemas (PostgreSQL, Oracle, DB2, SQL Server) rather than catalogs (MySQL). */
    private boolean usesSchemas() {
        // Every dialect except MySQL is treated as schema-based.
        return format != SqlFormat.MYSQL;
    }

    /** The databases tables can be created in: schemas, or catalogs where the database has no schemas. */
    public List<String> listDatabases() throws SqlException {
        List<String> names = new ArrayList<>();
        try {
            DatabaseMetaData meta = client.getJdbcConnection().getMetaData();
            // Column 1 is the schema name for getSchemas and the catalog name for getCatalogs, per
            // JDBC; null names and system names are skipped.
            try (ResultSet rows = usesSchemas() ? meta.getSchemas() : meta.getCatalogs()) {
                while (rows.next()) {
                    String name = rows.getString(1);
                    if (name != null && !isSystem(name)) {
                        names.add(name);
                    }
                }
            }
        } catch (SQLException e) {
            throw new SqlException("Could not list the databases of " + getName() + ": " + e.getMessage(), e);
        }
        return names;
    }

    private static boolean isSystem(String name) {
        // Compared in lower case with the root locale, so "INFORMATION_SCHEMA" and
        // "Pg_Toast_Temp_1" both count as system names.
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        return lower.equals("information_schema") || lower.equals("pg_catalog") || lower.startsWith("pg_toast")
                || lower.equals("performance_schema") || lower.equals("mysql") || lower.equals("sys");
    }

    /** The database the following statements create their tables in. */
    public void useDatabase(String name) throws SqlException {
        if (name == null || name.isBlank()) {
            // A null or blank name keeps the connection's current schema or catalog.
            return;
        }
        try {
            Connection jdbc = client.getJdbcConnection();
            if (usesSchemas()) {
                jdbc.setSchema(name);
            } else {
                jdbc.setCatalog(name);
            }
        } catch (SQLException e) {
            throw new SqlException("Could not use the database " + name + ": " + e.getMessage(), e);
        }
    }

    /** Runs the statement; its values are bound as parameters. */
    public void execute(SqlStatement statement) throws SqlException {
        try {
            statement.execute(client.getJdbcConnection());
        } catch (SQLException e) {
            // The SQL text follows the driver's message on a new line, so the failing statement
            // shows in the error.
            throw new SqlException(e.getMessage() + "\n" + statement.getSql(), e);
        }
    }

    /** Runs the statements in order; the first that fails stops the run. */
    public void executeAll(List<SqlStatement> statements) throws SqlException {
        for (SqlStatement statement : statements) {
            // Statements run before a failure are not undone here.
            execute(statement);
        }
    }

    public void close() {
        client.close();
    }
}
