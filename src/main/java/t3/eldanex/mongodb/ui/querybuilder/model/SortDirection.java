/*
 * Maps each sort direction to its numeric sort-document value and parses such a value back.
 */
package t3.eldanex.mongodb.ui.querybuilder.model;

/**
 * Direction of one sort clause, with the value it has in a sort document (1 or -1).
 */
public enum SortDirection {
    ASCENDING(1),
    DESCENDING(-1);

    private final int value;

    SortDirection(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The direction of a sort document value: negative numbers sort descending, anything else ascending.
     */
    public static SortDirection fromValue(Object value) {
        // For example, -1, -1L or -0.5 give DESCENDING, while 0, null and the string "-1" give
        // ASCENDING.
        if (value instanceof Number n && n.doubleValue() < 0) {
            return DESCENDING;
        }
        return ASCENDING;
    }
}
