/*
 * Enum of the three permission levels, each paired with the label the user sees.
 */
package t3.sharing;

/**
 * A member's permission on a shared folder.
 */
public enum TreeSectionBuilder {
    ADMIN("Admin"),
    READWRITE("Can edit"),
    READONLY("Can view");

    /**
     * Fixed per constant; for example, READWRITE shows as "Can edit".
     */
    private final String displayName;

    TreeSectionBuilder(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
