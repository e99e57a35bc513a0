/*
 * Lists the global toolbar's buttons in a fixed order. Each constant holds the label and the
 * tooltip text given to its constructor, and getName and getToolTipText hand these out to the code
 * that builds the toolbar.
 */
package app.utils;

/**
 * The buttons of the global toolbar: each has the label shown under its icon and the tooltip text
 * shown when the mouse rests on it.
 */
public enum ToolId {
    /**
     * Declaration order fixes values() and ordinal() for these constants, so moving a line changes
     * both.
     */
    CONNECT("Connect", "Connect to a MongoDB server or open the Connection Manager"),
    COLLECTION("Collection", "Open a collection tab for the selected collection"),
    INTELLISHELL("IntelliShell", "Open IntelliShell, the MongoDB shell with auto-completion"),
    SQL("SQL", "Query the selected collection with SQL"),
    AGGREGATE("Aggregate", "Open the Aggregation Editor for the selected collection"),
    QUERY_PROFILER("Profiler", "Open the Query Profiler for the selected database"),
    COMPARE("Compare", "Compare and synchronize collections"),
    SCHEMA("Schema", "Analyze the schema of the selected collection"),
    RESCHEMA("Reschema", "Reshape collections into a new schema"),
    TASKS("Tasks", "Open the Tasks tab to schedule and run saved tasks"),
    EXPORT("Export", "Export collections, queries or documents"),
    IMPORT("Import", "Import data into MongoDB"),
    DATAMASKING("Masking", "Mask sensitive fields of a collection"),
    SQLMIGRATION("SQL Migration", "Migrate data between SQL databases and MongoDB"),
    USERS("Users", "Manage the users of the selected database"),
    ROLES("Roles", "Manage the roles of the selected database"),
    FEEDBACK("Feedback", "Send feedback or ask for support"),
    WANT_MORE("Want more?", "See what the other editions offer");

    /**
     * This field is separate from Enum's own name(): getName returns the label, while name() still
     * returns the identifier, e.g. "Profiler" against "QUERY_PROFILER".
     */
    private final String name;
    private final String toolTipText;

    ToolId(String name, String toolTipText) {
        this.name = name;
        this.toolTipText = toolTipText;
    }

    /** The label shown on the toolbar button. */
    public String getName() {
        return name;
    }

    /**
     * Returned as given; every constant here passes a non-null text.
     */
    public String getToolTipText() {
        return toolTipText;
    }
}
