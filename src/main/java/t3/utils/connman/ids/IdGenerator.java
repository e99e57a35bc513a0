/*
 * Hands out random version 4 UUIDs for new saved connections and folders; newUuid is only another
 * name for newId.
 */
package t3.utils.connman.ids;

import java.util.UUID;

/**
 * Creates the ids of new saved connections and connection folders.
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    /**
     * A new random id.
     */
    public static UUID newId() {
        return UUID.randomUUID();
    }

    /**
     * A new random id (same as {@link #newId()}).
     */
    public static UUID newUuid() {
        return newId();
    }
}
