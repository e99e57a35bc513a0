/*
 * Immutable record of named context strings that AiHelperPromptBuilder lists under its context
 * heading, in the order the entries were added.
 */
package t3.utils.gui.dialogs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Context handed to the AI helper along with an error (e.g. the query or the collection it ran on),
 * as named entries in insertion order.
 */
public record AiHelperPayload(Map<String, String> context) {

    /**
     * Shared instance returned by empty(); it needs no separate allocation because the map cannot
     * be modified.
     */
    private static final AiHelperPayload EMPTY = new AiHelperPayload(Collections.emptyMap());

    public AiHelperPayload {
        // The compact constructor copies the map into a LinkedHashMap to keep the iteration order
        // and wraps it as unmodifiable. A null map fails here with a NullPointerException.
        context = Collections.unmodifiableMap(new LinkedHashMap<>(context));
    }

    public static AiHelperPayload empty() {
        return EMPTY;
    }

    public static AiHelperPayload of(String name, String value) {
        // Map.of rejects a null name or value, so both must be present.
        return new AiHelperPayload(Map.of(name, value));
    }

    public boolean isEmpty() {
        return context.isEmpty();
    }
}
