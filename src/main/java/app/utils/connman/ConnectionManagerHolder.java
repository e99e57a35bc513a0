/*
 * Static holder for a ConnectionManager set at startup; get falls back to the lazily created
 * shared instance when none was set, so callers never get null.
 */
package app.utils.connman;

/**
 * The connection manager the running program uses, for code that has no window at hand.
 */
public final class ConnectionManagerHolder {

    private static volatile ConnectionManager manager;

    private ConnectionManagerHolder() {
    }

    public static void set(ConnectionManager connectionManager) {
        manager = connectionManager;
    }

    /**
     * The manager set at start, else the shared one.
     */
    public static ConnectionManager get() {
        ConnectionManager current = manager;
        return current != null ? current : ConnectionManager.getInstance();
    }
}
