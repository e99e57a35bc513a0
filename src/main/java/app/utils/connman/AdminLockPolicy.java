/*
 * Decides from a connection's two read-only flags whether its lock was set by an administrator.
 */
package app.utils.connman;

/**
 * Whether the read-only lock of a connection is set by an administrator (a connection managed by
 * the access manager), in which case the user may not lift it.
 */
final class AdminLockPolicy {

    private AdminLockPolicy() {
    }

    static boolean isAdminControlled(ConnectionConfig connection) {
        // True only when read-only is set without the user's own lock flag; a null connection, or
        // one whose isReadOnlyLock is true, is not admin controlled.
        return connection != null && connection.isReadOnly() && !connection.isReadOnlyLock();
    }
}
