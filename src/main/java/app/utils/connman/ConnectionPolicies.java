/*
 * Holds static checks on a connection's settings that decide what a user may change; a null
 * settings object always counts as not enforced.
 */
package app.utils.connman;

/**
 * Rules that come with a connection's settings.
 */
public final class ConnectionPolicies {

    private ConnectionPolicies() {
    }

    /**
     * True when the connection is read-only by the access manager, so users cannot lift the
     * read-only lock; false without settings.
     */
    public static boolean isReadOnlyEnforced(ConnectionConfig settings) {
        return settings != null && settings.isManagedReadOnly();
    }
}
