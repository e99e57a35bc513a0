/*
 * Listener for the connect and disconnect links of a ConnectionSelector.
 */
package t3.utils.export.connection;

/**
 * Told when the connection of a connection selector is opened or dropped.
 */
public interface ConnectionCallbacks {

    void onConnected();

    void onDisconnected();
}
