/*
 * Wraps one JDBC connection together with the saved settings it came from. open is the only way to
 * build one: it takes the given password or the one the password store holds for the settings' id,
 * connects through DriverManager and logs the name. isOpen and close then report on and end that
 * connection without throwing.
 */
package t3.veltavio.client;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.pmw.tinylog.Logger;

import t3.veltavio.config.SqlConnection;
import t3.veltavio.config.SqlConnectionStore;

/**
 * An open session with a SQL database, made from a saved {@link SqlConnection}; the SQL tabs and
 * migrations run their statements on its JDBC connection. Closing it ends the session.
 */
public class SqlClient implements AutoCloseable {

    private final SqlConnection settings;
    private final Connection jdbc;

    private SqlClient(SqlConnection settings, Connection jdbc) {
        this.settings = settings;
        this.jdbc = jdbc;
    }

    /**
     * Opens a session with the database of the settings, signing in with the password; a null
     * password means the one given for the saved connection earlier in this session, if any.
     */
    public static SqlClient open(SqlConnection settings, String password) throws SQLException {
        String secret = password != null ? password : SqlConnectionStore.getInstance().getPassword(settings.getId());
        // DriverManager picks the driver by URL and throws SQLException when none fits or sign-in
        // fails, so no client is made in that case.
        Connection jdbc = DriverManager.getConnection(settings.getJdbcUrl(), settings.getUser(), secret);
        Logger.info("Connected to SQL database {}", settings.getName());
        return new SqlClient(settings, jdbc);
    }

    public SqlConnection getSettings() {
        return settings;
    }

    /** The JDBC connection the statements run on. */
    public Connection getJdbcConnection() {
        return jdbc;
    }

    public boolean isOpen() {
        try {
            return !jdbc.isClosed();
        } catch (SQLException e) {
            // A failing status check counts as closed.
            return false;
        }
    }

    @Override
    public void close() {
        try {
            jdbc.close();
        } catch (SQLException e) {
            // Logged rather than thrown, so close can run in try-with-resources or cleanup code
            // without hiding another error.
            Logger.warn(e, "Closing the session with {} failed", settings.getName());
        }
    }
}
