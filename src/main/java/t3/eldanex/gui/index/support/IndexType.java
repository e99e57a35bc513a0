/*
 * Lists the index kinds a key field can take, each with the value stored in the key document and
 * the label shown in menus. fromValue maps a key value back to a kind, and both it and supportedBy
 * filter through isSupportedBy, where only geoHaystack depends on the server version.
 */
package t3.eldanex.gui.index.support;

import java.util.ArrayList;
import java.util.List;

import t3.utils.connman.version.MongoServerVersion;

/**
 * The kinds of index a key field can have, with the value written in the index's key document.
 */
public enum IndexType {
    ASCENDING(1, "Ascending"),
    DESCENDING(-1, "Descending"),
    TEXT("text", "Text"),
    GEO_2D("2d", "2D"),
    GEO_2DSPHERE("2dsphere", "2D sphere"),
    GEO_HAYSTACK("geoHaystack", "Geo haystack"),
    HASHED("hashed", "Hashed");

    /** geoHaystack indexes were removed in MongoDB 4.9. */
    private static final MongoServerVersion HAYSTACK_REMOVED = MongoServerVersion.of(4, 9, 0);

    /**
     * An Integer for the two directions and a String for every other kind, compared with equals in
     * fromValue.
     */
    private final Object value;
    private final String description;

    IndexType(Object value, String description) {
        this.value = value;
        this.description = description;
    }

    /** The value in the key document (1, -1 or the type name). */
    public Object getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    /** Whether the server can build this kind of index; a null version allows every kind. */
    public boolean isSupportedBy(MongoServerVersion version) {
        // Every kind but GEO_HAYSTACK is always supported; GEO_HAYSTACK is supported only on
        // versions before 4.9.0 or when the version is unknown.
        return this != GEO_HAYSTACK || version == null || version.isBefore(HAYSTACK_REMOVED);
    }

    /** The kinds the server can build, in menu order. */
    public static List<IndexType> supportedBy(MongoServerVersion version) {
        List<IndexType> types = new ArrayList<>();
        // values() returns the kinds in declaration order, which is therefore the menu order.
        for (IndexType type : values()) {
            if (type.isSupportedBy(version)) {
                types.add(type);
            }
        }
        return types;
    }

    /** The kind for a key value (1, 1.0, -1, "text"...), or null when the value is none the server supports. */
    public static IndexType fromValue(Object value, MongoServerVersion version) {
        IndexType found = null;
        if (value instanceof Number number) {
            // Any positive number is ascending and any negative one descending, so 1, 1.0 and 5
            // all give ASCENDING; 0 and NaN match neither and give null.
            double direction = number.doubleValue();
            found = direction > 0 ? ASCENDING : direction < 0 ? DESCENDING : null;
        } else if (value != null) {
            // Strings are compared exactly with the stored values, so "Text" gives null, and a
            // String such as "1" never equals the Integer values.
            for (IndexType type : values()) {
                if (type.value.equals(value)) {
                    found = type;
                }
            }
        }
        // A kind that is found but that the server cannot build also becomes null, so callers get
        // one answer for both cases.
        return found != null && found.isSupportedBy(version) ? found : null;
    }

    /** The kind with the given description, or null. */
    public static IndexType fromDescription(String description) {
        // Matches the label exactly, case included.
        for (IndexType type : values()) {
            if (type.description.equals(description)) {
                return type;
            }
        }
        return null;
    }
}
