/*
 * Decides whether a saved connection may be used, reading only its managed-enabled flag.
 */
package app.utils.connman;

/**
 * Whether a saved connection may be used: a connection that the access manager disabled may
 * not.
 */
class ConnectionPolicy {

    boolean allows(ConnectionConfig config) {
        return config.isManagedEnabled();
    }
}
