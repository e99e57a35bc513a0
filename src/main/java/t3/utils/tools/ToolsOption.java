/*
 * Each choice carries its label, and toString returns it, so a list or combo showing the enum
 * displays the label rather than the constant name.
 */
package t3.utils.tools;

/**
 * Where a MongoDB command line tool (mongodump, mongorestore) is taken from.
 */
public enum ToolsOption {
    BUNDLED("Use the tools bundled with the application"),
    PATH("Use the tools found on the PATH"),
    CUSTOM("Use this executable:");

    private final String label;

    ToolsOption(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
