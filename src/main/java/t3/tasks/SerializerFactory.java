/*
 * Maps a unit type string to a function that rebuilds that unit from its saved map. The comparison
 * set reader is registered when the class loads, and register can add or replace readers at any
 * time after.
 */
package t3.tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import t3.utils.export.model.ComparisonSet;

/**
 * Reads the saved units of tasks back from their maps, by unit type (e.g. "DCSUnit" for a Data Compare &amp; Sync
 * comparison set).
 */
public final class SerializerFactory {

    /**
     * Concurrent, so registering and reading from different threads needs no lock. Registering a
     * type a second time replaces its reader.
     */
    private static final Map<String, Function<Map, Object>> READERS = new ConcurrentHashMap<>();

    static {
        register(ComparisonSet.UNIT_TYPE, ComparisonSet::fromMap);
    }

    private SerializerFactory() {
    }

    public static void register(String type, Function<Map, Object> reader) {
        READERS.put(type, reader);
    }

    /** The unit read from the map; IllegalArgumentException for an unknown type. */
    public static Object deserialize(String type, Map map) {
        Function<Map, Object> reader = READERS.get(type);
        if (reader == null) {
            throw new IllegalArgumentException("Unknown unit type " + type);
        }
        return reader.apply(map);
    }
}
