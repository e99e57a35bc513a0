/*
 * Pairs a display label with the connection that reaches one server, for menu listings. toString
 * gives the label, so anything that shows the object as text shows that label.
 */
package t3.utils.connman.tree;

import app.utils.connman.Connection;

/**
 * One server of an open connection as the File menu lists it (a standalone server, or one
 * member of a replica set): its label and the connection that reaches it.
 */
public class Server {

    private final String label;
    private final Connection connection;

    public Server(String label, Connection connection) {
        this.label = label;
        this.connection = connection;
    }

    /** The server of a connection to a single server, labelled with its address. */
    public static Server of(Connection connection) {
        // The other Server class is written out in full because this class's own name hides it.
        // Without an address, the label falls back to the connection's display name.
        t3.utils.connman.hosts.Server address = connection.getServer();
        return new Server(address != null ? address.getLabel() : connection.getDisplayName(), connection);
    }

    public String getLabel() {
        return label;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public String toString() {
        return label;
    }
}
