package t3.utils.export.importer;

/**
 * Builds user-facing messages with connectionType inserted as given, e.g. "source" gives "Failed
 * to find source connection".
 */
public class ConnectionMessages {

    /** Message for when source or target connection is not found. */
    public static String notFoundMessage(String connectionType) {
        return "Failed to find " + connectionType + " connection";
    }

    /** Message for when source or target connection is no longer saved in the connection manager. */
    public static String missingSavedMessage(String connectionType) {
        // The longer messages use a newline to split the cause from the note that functionality is
        // limited.
        return "The "
                + connectionType
                + " connection that was used when configuring this import is no longer saved in the connection manager.\n"
                + "The functionality will be limited until you provide a working "
                + connectionType
                + " connection.";
    }

    /** Message for when opening a source or target connection fails. */
    public static String openFailedMessage(String connectionType) {
        return "Failed to open " + connectionType + " connection";
    }

    /** Message for when reopening a source or target connection fails. */
    public static String reopenFailedMessage(String connectionType) {
        return "The "
                + connectionType
                + " connection that was used when configuring this import cannot be reopened. "
                + "This could be because the server is down or otherwise unreachable, "
                + "or the connection details are no longer valid.\n"
                + "The functionality will be limited until you provide a working "
                + connectionType
                + " connection.";
    }
}
