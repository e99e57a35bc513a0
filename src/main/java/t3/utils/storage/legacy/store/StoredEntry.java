/*
 * Holds the options of one source in insertion order; getOptions returns the live map, which
 * callers change in place.
 */
package t3.utils.storage.legacy.store;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The options stored for one source (e.g. which field keys a migration's root table).
 */
public final class StoredEntry {

    private final Map<String, Object> options = new LinkedHashMap<>();

    public Map<String, Object> getOptions() {
        return options;
    }
}
