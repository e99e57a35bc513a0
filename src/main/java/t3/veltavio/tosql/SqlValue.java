/*
 * Pairs a SqlType with the Java value its convert produced, and adds the empty non-NULL value of
 * each kind, typed equality against an expected value, and JSON text for nested values. of() is
 * the entry point for document values. matches hands most kinds to ValueEqualityChecker through
 * the ValueComparator methods and compares DECIMAL itself.
 */
package t3.veltavio.tosql;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * A value bound for a SQL column: its column type and the Java value (as {@link SqlType#convert}
 * gives it; null for SQL NULL).
 */
public class SqlValue {

    private final SqlType type;
    private final Object value;

    public SqlValue(SqlType type, Object value) {
        this.type = Objects.requireNonNull(type);
        this.value = value;
    }

    /** The value of a document value converted for the column type. */
    public static SqlValue of(SqlType type, Object documentValue) {
        // A null document value becomes a NullTypedValue of the same type instead of calling
        // convert, so the column kind is kept for SQL NULL.
        return documentValue == null ? new NullTypedValue(type) : new SqlValue(type, type.convert(documentValue));
    }

    public SqlType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean isNull() {
        // Goes through getValue, so a subclass that overrides it decides what counts as null.
        return getValue() == null;
    }

    /** The value a column of this type holds when it is empty but not NULL: "", 0, false, no bytes. */
    public Object getEmptyValue() {
        return switch (type) {
            case STRING, TEXT -> "";
            case INTEGER -> 0;
            case LONG -> 0L;
            case DOUBLE -> 0d;
            case DECIMAL -> BigDecimal.ZERO;
            case BOOLEAN -> Boolean.FALSE;
            // DATE's empty value is the epoch instant; BYTES and BINARY get a new zero-length
            // array on each call, so no array is shared between callers.
            case DATE -> new Date(0);
            case BYTES, BINARY -> new byte[0];
        };
    }

    /** Whether this value equals the expected one, compared as the Java type of the column type. */
    public boolean matches(Object expected) {
        Object own = getValue();
        if (own == null || expected == null) {
            // Both null counts as a match; exactly one null counts as a mismatch.
            return own == expected;
        }
        ValueComparator comparator = new ValueEqualityChecker(this, expected);
        try {
            Boolean result = switch (type) {
                case STRING -> comparator.matchesString((String) own);
                case TEXT -> comparator.matchesText((String) own);
                case INTEGER -> comparator.matchesInteger((Integer) own);
                case LONG -> comparator.matchesLong((Long) own);
                case DOUBLE -> comparator.matchesDouble((Double) own);
                case BOOLEAN -> comparator.matchesBoolean((Boolean) own);
                case DATE -> comparator.matchesDate((Date) own);
                case BYTES -> comparator.matchesBytes((byte[]) own);
                case BINARY -> comparator.matchesBinary((byte[]) own);
                // DECIMAL is compared with compareTo, so scale is ignored and 1.0 matches 1.00,
                // which BigDecimal.equals would reject; an expected value that is not a BigDecimal
                // never matches.
                case DECIMAL -> expected instanceof BigDecimal decimal && ((BigDecimal) own).compareTo(decimal) == 0;
            };
            // A null answer from the comparator counts as no match.
            return Boolean.TRUE.equals(result);
        } catch (ClassCastException e) {
            // A stored value whose class doesn't fit its kind, which the public constructor
            // allows, fails a cast above and yields false instead of an exception.
            return false;
        }
    }

    /**
     * A list or document value as JSON text for a text column; doubles are written with ten
     * significant digits so that binary rounding noise doesn't show.
     */
    public static String toJson(Object value) {
        // A new Gson is built on each call; serializeNulls writes null map entries as JSON null
        // instead of dropping the key.
        Gson gson = new GsonBuilder().serializeNulls()
                .registerTypeAdapter(Double.class, new DoubleRoundingSerializer(null)).create();
        return gson.toJson(plain(value));
    }

    /** Maps and lists stay, BSON values become JSON-friendly: ids and binaries as hex, dates as ISO text. */
    private static Object plain(Object value) {
        // Recursive; map keys become strings through String.valueOf and keep their order in the
        // LinkedHashMap.
        if (value instanceof java.util.Map<?, ?> map) {
            java.util.Map<String, Object> copy = new java.util.LinkedHashMap<>();
            map.forEach((key, item) -> copy.put(String.valueOf(key), plain(item)));
            return copy;
        }
        if (value instanceof java.util.List<?> list) {
            return list.stream().map(SqlValue::plain).collect(java.util.stream.Collectors.toList());
        }
        if (value instanceof Date date) {
            // UTC ISO-8601 text: new Date(0) gives "1970-01-01T00:00:00Z".
            return date.toInstant().toString();
        }
        if (value instanceof org.bson.types.Decimal128 decimal) {
            return decimal.bigDecimalValue();
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String || value == null) {
            return value;
        }
        return SqlType.STRING.convert(value);
    }

    @Override
    public String toString() {
        Object shown = getValue();
        if (shown == null) {
            return "(null)";
        }
        if (shown instanceof byte[] bytes) {
            // A byte array's own toString shows only its identity, so the bytes are listed
            // instead, e.g. "[1, 2]".
            return Arrays.toString(bytes);
        }
        return String.valueOf(shown);
    }
}
