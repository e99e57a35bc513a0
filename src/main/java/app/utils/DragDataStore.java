/*
 * Stages dragged objects in a static concurrent map under string keys. The drag carries only the
 * key, and the drop side takes the object back by key, which removes it, so each staged object can
 * be taken once.
 */
package app.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the objects being dragged. A drag transfers only a key as text; the object stays here
 * until the drop takes it.
 */
public final class DragDataStore {
    /** Key used by drag sources that name none. */
    public static final String DEFAULT_KEY = "$3T_drag$";
    /** Nodes dragged from a connection tree. */
    public static final String TREE_NODES = "$3T_drag_tree_nodes$";
    /** Connections dragged from the connection manager. */
    public static final String CONNECTIONS = "$3T_drag_connections$";

    /** Staged objects by key. */
    static final Map<String, Object> data = new ConcurrentHashMap<>();

    private DragDataStore() {
    }

    public static boolean hasData(String key) {
        return data.containsKey(key);
    }

    /**
     * Takes the object staged under the key; null when there is none. The object is consumed.
     */
    public static Object getData(String key) {
        // Removing rather than reading means a second take of the same key gets null; like
        // hasData, a null key throws NullPointerException from ConcurrentHashMap, which
        // deserialize avoids by checking first.
        return data.remove(key);
    }

    /**
     * Turns dropped text back into the dragged object: text that is a staged key yields (and
     * consumes) its object. Any other text, such as text dragged in from another program, gives
     * null; it is never deserialized.
     */
    public static Object deserialize(String text) {
        return text == null ? null : data.remove(text);
    }
}
