/*
 * Tells openConnection whether opening counts as use: CONNECT and MY_RESOURCES stamp the config
 * with the current time, CONNECT_EDIT_TASK, used for tests, does not.
 */
package app.utils.connman;

/**
 * Why a connection is opened. Connecting to work with a connection counts as using it (it becomes
 * the most recent connection); connecting only to edit a task does not.
 */
public enum ConnectionOperation {
    CONNECT(true),
    MY_RESOURCES(true),
    CONNECT_EDIT_TASK(false);

    private final boolean recordsUsage;

    ConnectionOperation(boolean recordsUsage) {
        this.recordsUsage = recordsUsage;
    }

    public boolean recordsUsage() {
        return recordsUsage;
    }
}
