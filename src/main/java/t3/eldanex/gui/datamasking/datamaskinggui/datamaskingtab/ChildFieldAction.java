/*
 * Pairs each field action with the label shown to the user and the method string stored in a
 * masking task's rules; ofMethod maps a stored string back to its action.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * What data masking does with a field of the documents it copies.
 */
public enum ChildFieldAction {
    KEEP("Keep", null),
    REMOVE("Remove", "remove"),
    REDACT("Replace with ***", "redact"),
    HASH("Replace with SHA-256 hash", "hash"),
    NULLIFY("Set to null", "null");

    private final String label;
    private final String method;

    ChildFieldAction(String label, String method) {
        this.label = label;
        this.method = method;
    }

    public String getLabel() {
        return label;
    }

    /** The masking task's name for it; null for KEEP (no rule). */
    public String getMethod() {
        return method;
    }

    /** The action of a saved rule, KEEP for an unknown one. */
    public static ChildFieldAction ofMethod(String method) {
        for (ChildFieldAction action : values()) {
            // KEEP has no method and is skipped, so null or an unknown string such as "mask" falls
            // through to KEEP, while "hash" returns HASH.
            if (action.method != null && action.method.equals(method)) {
                return action;
            }
        }
        return KEEP;
    }

    @Override
    public String toString() {
        return label;
    }
}
