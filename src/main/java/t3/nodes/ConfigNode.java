/*
 * Names a workspace and marks whether it is shared. LOCAL is the one predefined instance; equals
 * is not overridden, so instances compare by identity.
 */
package t3.nodes;

/**
 * The workspace a saved connection or folder belongs to: the local resources of this machine or a
 * folder shared with a team.
 */
public final class ConfigNode {

    /**
     * The local resources of this installation.
     */
    public static final ConfigNode LOCAL = new ConfigNode("Local resources", false);

    private final String name;
    private final boolean shared;

    /**
     * Any workspace other than LOCAL is made by the caller with its own name and shared flag.
     */
    public ConfigNode(String name, boolean shared) {
        this.name = name;
        this.shared = shared;
    }

    public String getName() {
        return name;
    }

    /**
     * True for a workspace shared with other users (team sharing, access manager).
     */
    public boolean isShared() {
        return shared;
    }

    @Override
    public String toString() {
        return name;
    }
}
