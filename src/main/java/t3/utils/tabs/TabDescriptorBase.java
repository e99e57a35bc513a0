/*
 * Holds saved state as properties in a PropertyBag, together with a type name and a version. It
 * converts that state to and from plain maps and builds the component back through an overridable
 * chain of factory methods. Every constructed descriptor records its type name and class in a
 * shared static table. fromMap uses that table to choose the class for a stored map before calling
 * the class's (Map) constructor. Version and factory each resolve through a chain of defaults, so
 * a subclass overrides whichever single name it uses.
 */
package t3.utils.tabs;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pmw.tinylog.Logger;

import app.utils.Feature;
import app.utils.PropertyBag;

/**
 * Saved state of a tab or component: a type name, a layout version and a map of properties. A
 * subclass names its type, its version (under one of several method names) and how to build the
 * component back from the state (again under one of several names; the framework calls
 * {@link #createPersistable}).
 */
public abstract class TabDescriptorBase {

    static final String TYPE_KEY = "type";
    static final String VERSION_KEY = "version";
    static final String CLASS_KEY = "descriptorClass";

    /**
     * Filled only as descriptors are constructed, and putIfAbsent keeps the first class seen for a
     * type name. Until a class has had an instance, fromMap finds it through the stored class name
     * instead.
     */
    private static final Map<String, Class<? extends TabDescriptorBase>> TYPES = new ConcurrentHashMap<>();

    private final PropertyBag properties = new PropertyBag();
    private final Integer storedVersion;

    public TabDescriptorBase() {
        storedVersion = null;
        // getType runs here while the subclass is still being constructed, so the subclass's own
        // fields are not yet set.
        registerType();
    }

    /**
     * Builds the descriptor from a stored map (as written by {@link #toMap()}).
     */
    public TabDescriptorBase(Map<?, ?> map) {
        Object version = map == null ? null : map.get(VERSION_KEY);
        // A JSON number such as 2.0 becomes 2. A missing or non-numeric version leaves null, so
        // getVersion falls back to the subclass's current version.
        storedVersion = version instanceof Number ? ((Number) version).intValue() : null;
        if (map != null) {
            map.forEach((key, value) -> {
                // The three reserved keys are kept out of the properties so toMap does not write
                // them twice. Nested maps stay plain maps.
                if (!TYPE_KEY.equals(key) && !VERSION_KEY.equals(key) && !CLASS_KEY.equals(key)) {
                    properties.put(String.valueOf(key), value);
                }
            });
        }
        registerType();
    }

    private void registerType() {
        String type = getType();
        if (type != null) {
            TYPES.putIfAbsent(type, getClass());
        }
    }

    /**
     * The stable name of this kind of state.
     */
    public abstract String getType();

    // The layout version; subclasses override one of these names. For a state read from a stored
    // map the base's getVersion gives the version it was stored with, so that components can read
    // older layouts.

    public int getVersion() {
        // A stored version wins. Otherwise each name calls the next one down. For example, a
        // subclass that overrides getPriority to return 3 gets 3 from getVersion, and one that
        // overrides none gets 1.
        return storedVersion != null ? storedVersion : getOrder();
    }

    public int getOrder() {
        return getPageKind();
    }

    public int getPageKind() {
        return getLayoutVersion();
    }

    public int getLayoutVersion() {
        return getPriority();
    }

    public int getPriority() {
        return getStyle();
    }

    public int getStyle() {
        return weight();
    }

    public int weight() {
        return getSchemaVersion();
    }

    public int getSchemaVersion() {
        return 1;
    }

    /**
     * The licensed feature the restored component needs, or null when it needs none.
     */
    public Feature getAppFeature() {
        return null;
    }

    // The component factory; subclasses override one of these names. Each default hands on to the
    // next one down, so an override may call any name below its own.

    public Persistable createPersistable(ComponentParams params) {
        // createPersistable is what Persistable.restore calls. The last link throws
        // UnsupportedOperationException, which restore reads as a signal to use a constructor.
        return createComponent(params);
    }

    public Persistable createComponent(ComponentParams params) {
        return create(params);
    }

    public Persistable create(ComponentParams params) {
        return createTab(params);
    }

    public Persistable createTab(ComponentParams params) {
        return newPanel(params);
    }

    public Persistable newPanel(ComponentParams params) {
        throw new UnsupportedOperationException("No component factory for state type " + getType());
    }

    // ------------------------------------------------------------------ properties

    public PropertyBag getProperties() {
        return properties;
    }

    /**
     * The value stored under the key. A dotted key ("a.b") that is not stored as such reads into
     * nested maps: the entry "b" of the map stored under "a".
     */
    public Object get(String key) {
        // A stored key, including one that contains dots, is read directly, and a null key never
        // reaches split.
        if (properties.containsKey(key) || key == null) {
            return properties.get(key);
        }
        Object value = properties;
        // Each part looks up the value the previous part gave. For example, "a.b.c" with a holding
        // {b: 3} stops at c because 3 is not a Map, which gives null.
        for (String part : key.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    public void put(String key, Object value) {
        properties.put(key, value);
    }

    public Object getValue(String key) {
        return get(key);
    }

    public void setValue(String key, Object value) {
        put(key, value);
    }

    /**
     * Stores the state of a tab's query builder under the builder's state key, so that the tab's
     * restore rebuilds the builder with it.
     */
    public void storeQueryBuilder(Persistable builder) {
        TabDescriptorBase state = builder.getState();
        if (state != null) {
            // Keyed like Persistable.restore(type, params), so restoring the builder's class
            // during this descriptor's restore finds the stored state. A builder with no state
            // stores nothing.
            put(PersistableRegistry.stateKey(builder.getClass()), state);
        }
    }

    public Object getProperty(String key) {
        return get(key);
    }

    public void setProperty(String key, Object value) {
        put(key, value);
    }

    /**
     * The state as a plain map (type, version and properties) for storing.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE_KEY, getType());
        map.put(VERSION_KEY, getVersion());
        // The class name lets fromMap rebuild types whose class has not yet been registered by an
        // instance.
        map.put(CLASS_KEY, getClass().getName());
        // Only descriptors stored directly as properties become maps, through their own toMap.
        // Descriptors inside other maps or lists are written as they are.
        properties.forEach((key, value) -> map.put(key, value instanceof TabDescriptorBase
                ? ((TabDescriptorBase) value).toMap() : value));
        return map;
    }

    /**
     * Rebuilds a descriptor from a map written by {@link #toMap()}; null when the map is null or its
     * type is unknown.
     */
    public static TabDescriptorBase fromMap(Map<?, ?> map) {
        if (map == null) {
            return null;
        }
        // The type table is tried first, and the stored class name only when the type name is
        // unknown.
        Class<? extends TabDescriptorBase> type = TYPES.get(String.valueOf(map.get(TYPE_KEY)));
        if (type == null && map.get(CLASS_KEY) != null) {
            try {
                // asSubclass throws ClassCastException for a class that is not a descriptor, and
                // that is logged like a missing class.
                type = Class.forName((String) map.get(CLASS_KEY)).asSubclass(TabDescriptorBase.class);
            } catch (ClassNotFoundException | ClassCastException e) {
                Logger.warn("Unknown saved state class {}", map.get(CLASS_KEY));
            }
        }
        if (type == null) {
            Logger.warn("Unknown saved state type {}", map.get(TYPE_KEY));
            return null;
        }
        try {
            // The class must declare its own (Map) constructor, and setAccessible admits a
            // non-public one. An abstract class or a throwing constructor ends in the logged null
            // below.
            Constructor<? extends TabDescriptorBase> constructor = type.getDeclaredConstructor(Map.class);
            constructor.setAccessible(true);
            return constructor.newInstance(map);
        } catch (ReflectiveOperationException e) {
            Logger.error(e, "Could not rebuild saved state of type {}", map.get(TYPE_KEY));
            return null;
        }
    }

    @Override
    public String toString() {
        return getType() + " v" + getVersion() + " " + properties;
    }
}
