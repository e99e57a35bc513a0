/*
 * Turns each SQL result row into a document using the unit's field mappings and options. convert
 * reads every mapped column and normalizes the JDBC value to a driver-friendly type. It then
 * converts that value to the chosen FieldType and collects the results in a flat map keyed by
 * field name. Nulls and failed conversions follow the null and error handling options. When
 * embedded documents are enabled, nest and toValue turn dotted names into embedded documents and
 * all-numeric parts into arrays, as the array mode says.
 */
package t3.utils.export.units;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

import app.utils.document.ArrayMode;
import app.utils.document.FieldType;
import t3.utils.export.handling.ErrorHandling;
import t3.utils.export.handling.NullHandling;

/**
 * Turns a row of a SQL result into a document: each mapped column becomes a field of the chosen
 * MongoDB type; NULLs and values that can't be converted are handled as the options say; dotted
 * field names make embedded documents and numbered parts (a.0, a.1) arrays.
 */
public class RowConverter {

    /** Thrown for a row that is left out (error handling "skip the row"). */
    public static final class SkippedRowException extends Exception {
        SkippedRowException(String message) {
            super(message);
        }
    }

    private final List<FieldMapping> fields;
    private final UnitOptions options;

    public RowConverter(List<FieldMapping> fields, UnitOptions options) {
        this.fields = fields;
        this.options = options;
    }

    /**
     * The document for the current row of the result set.
     *
     * @throws SkippedRowException when the row is left out
     * @throws IllegalArgumentException when a value can't be converted and the import aborts
     */
    public Document convert(ResultSet row) throws SQLException, SkippedRowException {
        // A LinkedHashMap keeps the mapping order, so the document's fields follow the column
        // order.
        Map<String, Object> flat = new LinkedHashMap<>();
        for (FieldMapping field : fields) {
            Object value = row.getObject(field.getColumn());
            // A SQL NULL is never converted: with INSERT_NULL the field is stored as null,
            // otherwise it is left out of the document.
            if (value == null) {
                if (options.getNullHandling() == NullHandling.INSERT_NULL) {
                    flat.put(field.getFieldName(), null);
                }
                continue;
            }
            try {
                // Any RuntimeException from conversion, including one raised while reading a Clob,
                // counts as a conversion error.
                flat.put(field.getFieldName(), convert(value, field.getMongoType()));
            } catch (RuntimeException e) {
                String message = "Column '" + field.getColumn() + "': can't convert '" + value + "' to "
                        + field.getMongoType() + " (" + e.getMessage() + ")";
                // SKIP_DOCUMENT drops the whole row, and INSERT_NULL stores null for this field
                // and goes on. Any other setting aborts with an IllegalArgumentException that
                // carries the cause.
                if (options.getErrorHandling() == ErrorHandling.SKIP_DOCUMENT) {
                    throw new SkippedRowException(message);
                }
                if (options.getErrorHandling() == ErrorHandling.INSERT_NULL) {
                    flat.put(field.getFieldName(), null);
                } else {
                    throw new IllegalArgumentException(message, e);
                }
            }
        }
        // Without embedded documents, dotted names stay literal keys such as "a.b".
        return options.isEmbeddedDocumentsEnabled() ? nest(flat) : new Document(flat);
    }

    /** The MongoDB type a SQL type is imported as by default. */
    public static FieldType defaultType(t3.veltavio.column.ValueType type) {
        // A missing SQL type, like any type not listed below, is imported as a string.
        if (type == null) {
            return FieldType.STRING;
        }
        switch (type) {
            case INT32:
                return FieldType.NUMBER_INT;
            case INT64:
                return FieldType.NUMBER_LONG;
            case DOUBLE:
                return FieldType.NUMBER;
            case DECIMAL:
                return FieldType.NUMBER_DECIMAL;
            case BOOL:
                return FieldType.BOOLEAN;
            case TIMESTAMP:
                return FieldType.DATE;
            case BYTES:
                return FieldType.BINARY;
            case JSON:
                return FieldType.OBJECT;
            default:
                return FieldType.STRING;
        }
    }

    static Object convert(Object value, FieldType type) {
        // Normalizes first, so the type checks below see Date, Decimal128, Binary and similar
        // values rather than JDBC types.
        Object plain = normalize(value);
        // Without a chosen type, the normalized value is stored as it is.
        if (type == null) {
            return plain;
        }
        switch (type) {
            case STRING:
                // Dates become Instant text in UTC ending in Z. A Clob uses its extracted text.
                // Every other value uses String.valueOf of the raw JDBC value rather than the
                // normalized one.
                return plain instanceof Date date ? date.toInstant().toString()
                        : String.valueOf(value instanceof java.sql.Clob ? plain : value);
            case NUMBER_INT:
                // longValue truncates first, so 3.9 becomes 3. toIntExact throws
                // ArithmeticException outside the int range, which is then handled as a conversion
                // error.
                return plain instanceof Number n ? Math.toIntExact(n.longValue()) : Integer.parseInt(plain.toString().trim());
            case NUMBER_LONG:
                // Text is trimmed before parsing; text that is not a number throws
                // NumberFormatException.
                return plain instanceof Number n ? n.longValue() : Long.parseLong(plain.toString().trim());
            case NUMBER:
                return plain instanceof Number n ? n.doubleValue() : Double.parseDouble(plain.toString().trim());
            case NUMBER_DECIMAL:
                // Goes through the value's text, so a Double 0.1 becomes Decimal128 0.1. Text that
                // is not a number throws NumberFormatException.
                return plain instanceof Decimal128 d ? d : new Decimal128(new BigDecimal(plain.toString().trim()));
            case BOOLEAN:
                if (plain instanceof Boolean b) {
                    return b;
                }
                if (plain instanceof Number n) {
                    // intValue truncates first, so 0.5 gives 0 and therefore false, while 2 gives
                    // true.
                    return n.intValue() != 0;
                }
                // The accepted words match case-insensitively after trimming, so " YES " is true.
                String text = plain.toString().trim().toLowerCase();
                if (text.equals("true") || text.equals("t") || text.equals("yes") || text.equals("y") || text.equals("1")) {
                    return true;
                }
                if (text.equals("false") || text.equals("f") || text.equals("no") || text.equals("n") || text.equals("0")) {
                    return false;
                }
                throw new IllegalArgumentException("not a boolean");
            case DATE:
                if (plain instanceof Date date) {
                    return date;
                }
                // Text must be something Instant.parse accepts; otherwise it throws
                // DateTimeParseException, a conversion error.
                return Date.from(java.time.Instant.parse(plain.toString().trim()));
            case OBJECT_ID:
                // Text must be a valid ObjectId hex string; otherwise the constructor throws
                // IllegalArgumentException.
                return plain instanceof ObjectId id ? id : new ObjectId(plain.toString().trim());
            case BINARY:
                // Values other than Binary are stored as the UTF-8 bytes of their text.
                return plain instanceof Binary binary ? binary : new Binary(plain.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            case OBJECT:
            case DOCUMENT:
                // Text is parsed as JSON; text that does not parse is a conversion error.
                return plain instanceof Document document ? document : Document.parse(plain.toString());
            case NULL:
                // The NULL type always stores null, whatever the column holds.
                return null;
            default:
                return plain;
        }
    }

    /** The JDBC value as a value the MongoDB driver can store. */
    static Object normalize(Object value) {
        // Both Timestamp and java.sql.Date become a plain Date with the same milliseconds.
        if (value instanceof Timestamp timestamp) {
            return new Date(timestamp.getTime());
        }
        if (value instanceof java.sql.Date date) {
            return new Date(date.getTime());
        }
        if (value instanceof java.sql.Time time) {
            // A time of day has no date, so it is kept as text, for example 13:45:00.
            return time.toString();
        }
        if (value instanceof LocalDateTime local) {
            // Local values are read in the JVM's default zone, so the stored instant depends on
            // the machine running the import.
            return Date.from(local.atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDate local) {
            return Date.from(local.atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof OffsetDateTime offset) {
            return Date.from(offset.toInstant());
        }
        if (value instanceof BigDecimal decimal) {
            return new Decimal128(decimal);
        }
        if (value instanceof BigInteger big) {
            // bitLength below 64 fits in a long. Example: 2^63-1 has bitLength 63 and stays a
            // long, while 2^63 has 64 and becomes Decimal128.
            return big.bitLength() < 64 ? (Object) big.longValue() : new Decimal128(new BigDecimal(big));
        }
        // Short and Byte are widened to int.
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        // Widening keeps the float's binary value, so 0.1f becomes 0.10000000149011612.
        if (value instanceof Float f) {
            return f.doubleValue();
        }
        if (value instanceof byte[] bytes) {
            return new Binary(bytes);
        }
        if (value instanceof java.util.UUID uuid) {
            return uuid.toString();
        }
        if (value instanceof java.sql.Clob clob) {
            return clobText(clob);
        }
        // Array and Struct values are stored as the driver's toString text.
        if (value instanceof java.sql.Array || value instanceof java.sql.Struct) {
            return value.toString();
        }
        return value;
    }

    /** The whole text of a character large object. */
    private static String clobText(java.sql.Clob clob) {
        try {
            // Clob positions start at 1; the length is cast to int for getSubString.
            return clob.getSubString(1, (int) clob.length());
        } catch (SQLException e) {
            // Rethrown unchecked so that convert treats a failed read as a conversion error.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Builds embedded documents from dotted names and arrays from numbered parts. */
    private Document nest(Map<String, Object> flat) {
        // Example: a.b=1, a.c=2, tags.0=x and tags.1=y build {a:{b:1, c:2}, tags:{0:x, 1:y}}, and
        // toValue then turns tags into [x, y].
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : flat.entrySet()) {
            String[] parts = entry.getKey().split("\\.");
            Map<String, Object> node = root;
            for (int i = 0; i < parts.length - 1; i++) {
                Object child = node.get(parts[i]);
                // A non-map value already stored at a prefix is replaced by a map. With a=1
                // followed by a.b=2 the result is {a:{b:2}}; in the reverse order, a stays 1.
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    node.put(parts[i], child);
                }
                node = (Map<String, Object>) child;
            }
            node.put(parts[parts.length - 1], entry.getValue());
        }
        // The root goes through the same recursive conversion as every nested map.
        return (Document) toValue(root);
    }

    private Object toValue(Object node) {
        if (!(node instanceof Map<?, ?> map)) {
            return node;
        }
        ArrayMode mode = options.getArrayMode();
        // A map becomes an array only when detection is on, it is non-empty and every key is all
        // digits; {0:x, name:y} stays a document.
        boolean numbered = mode != ArrayMode.DO_NOT_DETECT && !map.isEmpty()
                && map.keySet().stream().allMatch(key -> key.toString().matches("\\d+"));
        if (numbered) {
            // The TreeMap sorts keys numerically, so index 10 comes after 2, not between 1 and 2
            // as it would as text.
            TreeMap<Integer, Object> ordered = new TreeMap<>();
            map.forEach((key, value) -> ordered.put(Integer.parseInt(key.toString()), toValue(value)));
            List<Object> list = new ArrayList<>();
            // EXACT fills the missing indexes below the highest one with null; keys 0 and 2 give
            // [x, null, z].
            if (mode == ArrayMode.EXACT) {
                for (int i = 0; i <= ordered.lastKey(); i++) {
                    list.add(ordered.get(i));
                }
            } else {
                for (Object value : ordered.values()) {
                    // The other modes close gaps, so keys 0 and 2 give [x, z]. REMOVE_EMPTY also
                    // drops null values.
                    if (mode != ArrayMode.REMOVE_EMPTY || value != null) {
                        list.add(value);
                    }
                }
            }
            return list;
        }
        // A map with non-numeric keys becomes a Document in insertion order, with its values
        // converted recursively.
        Document document = new Document();
        map.forEach((key, value) -> document.put(key.toString(), toValue(value)));
        return document;
    }
}
