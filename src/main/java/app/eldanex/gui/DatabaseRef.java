/*
 * A value naming one database of one connection, so listeners can tell whether a change concerns
 * the database they show.
 */
package app.eldanex.gui;

import java.util.Objects;

import app.utils.connman.Connection;

/**
 * A database of a connection, naming where a change (e.g. to its users) happened.
 */
public record DatabaseRef(Connection connection, String database) {

    /** True for the same database of the same connection. */
    public boolean matches(Connection otherConnection, String otherDatabase) {
        // Connections match by id, not by object. A null connection on either side never matches,
        // while two null database names do match, through Objects.equals.
        return connection != null && otherConnection != null
                && Objects.equals(connection.getId(), otherConnection.getId())
                && Objects.equals(database, otherDatabase);
    }
}
