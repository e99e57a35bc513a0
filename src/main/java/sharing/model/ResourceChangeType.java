/*
 * Maps the payload's change kind text onto three constants.
 */
package sharing.model;

/**
 * What happened to a folder or resource.
 */
public enum ResourceChangeType {
    NEW,
    CHANGED,
    DELETED;

    /** The constant with this name; CHANGED for null or unknown text. */
    static ResourceChangeType of(String name) {
        if (name != null) {
            for (ResourceChangeType type : values()) {
                // Case-insensitive: "deleted" gives DELETED, while "moved", empty text or null
                // fall through to CHANGED.
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return CHANGED;
    }
}
