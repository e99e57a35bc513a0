/*
 * Names the server topologies a connection can use, each with the label shown for it.
 * ConnectionUriParser picks one from a connection string, and newConnection starts with
 * STANDALONE.
 */
package app.utils.connman;

/**
 * The server topology chosen on the Server tab of the connection dialog.
 */
public enum ConnectionType {
    STANDALONE("Direct connection"),
    REPLICA_SET("Replica Set"),
    SHARDED_CLUSTER("Sharded Cluster"),
    DNS_SEEDLIST("DNS Seedlist (mongo+srv connections)");

    private final String description;

    ConnectionType(String description) {
        this.description = description;
    }

    /**
     * The label shown in the connection type combo.
     */
    public String getDescription() {
        return description;
    }
}
