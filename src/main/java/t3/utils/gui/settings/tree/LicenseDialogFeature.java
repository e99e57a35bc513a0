/*
 * A fixed set of preferences pages, each enum constant carrying the title shown for it; getLabel,
 * getCategoryName and toString all return that same title.
 */
package t3.utils.gui.settings.tree;

/**
 * The pages of the preferences dialog, each with the title shown in the settings tree. Used to
 * open the dialog on a given page and to find a page's node.
 */
public enum LicenseDialogFeature {
    PROFILE_AND_LICENSE("Profile and License"),
    APPEARANCE_AND_BEHAVIOR("Appearance & Behavior"),
    APPEARANCE("Appearance"),
    BEHAVIOR("Behavior"),
    NOTIFICATIONS("Notifications"),
    COLORS("Colors"),
    TABLE_VIEW("Table View"),
    TREE_VIEW("Tree View"),
    JSON_VIEW_EDITORS("JSON View & Editors"),
    TOOLS("Tools"),
    INTELLISHELL("IntelliShell"),
    EXTERNAL_TOOLS("External Tools"),
    MONGODB_TOOLS("MongoDB Tools"),
    AIHELPER("AI Helper"),
    JDBC_DRIVERS("JDBC Drivers"),
    MCP("MCP Server"),
    AUTHENTICATION_MANAGER("Authentication Manager"),
    TEAM_SHARING("Team Sharing"),
    COLLECTION_HISTORY("Collection History"),
    BACKGROUND_OPERATIONS("Background Operations"),
    KEYMAP("Keymap"),
    ONLINE("Online"),
    ADVANCED_SETTINGS("Advanced Settings"),
    NETWORK("Network"),
    SECURITY("Security"),
    SSH("SSH"),
    LEGACY_UUID("Legacy UUID");

    /**
     * Set once from the constant's declaration. SettingsNode takes its node name from it, while
     * SettingsTree looks pages up by the constant and not by this text.
     */
    private final String label;

    LicenseDialogFeature(String label) {
        this.label = label;
    }

    /**
     * The page title shown in the settings tree.
     */
    public String getLabel() {
        return label;
    }

    /**
     * The page title, used where a page refers to another page (e.g. "copy colors from").
     */
    public String getCategoryName() {
        return label;
    }

    /**
     * Returning the title lets a constant be shown directly wherever it is turned into text; for
     * example, JDBC_DRIVERS prints as "JDBC Drivers".
     */
    @Override
    public String toString() {
        return label;
    }
}
