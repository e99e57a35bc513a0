/*
 * Converts BSON field values to text and between types. Two private renderers sit at the centre:
 * plainText gives the bare value, such as a hex id, a UTC ISO date or Base64 bytes, and shellForm
 * gives driver shell syntax. convert reads the source value as plain text and then parses it into
 * the target type, except where a typed shortcut exists; every parse or range failure becomes
 * null. extract, plainValue and formattedValue apply the renderers to FieldNode values, defaultFor
 * supplies starting values for new fields, and withFormat builds a JSON writer for an export
 * format.
 */
package t3.utils.bson;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;

import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import com.mongodb.DBRef;

import app.utils.DocumentTextConverter;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import t3.utils.command.CommandBuilder;
import t3.utils.export.ExportFormat;

/**
 * Turns field values into text and back: the plain text of a value, its shell-style form
 * (ObjectId("..."), ISODate("..."), NumberLong(...)), the default value of a type and the
 * conversion of a value from one type to another.
 */
public class TextExtractor implements DocumentTextConverter {

    /**
     * These are the types accepted by isSupported; ISODATE, BINARY, OBJECT, ARRAY, MIN_KEY and
     * MAX_KEY are not among them.
     */
    private static final Set<FieldType> CONVERTIBLE = Set.of(FieldType.STRING, FieldType.SYMBOL, FieldType.NUMBER,
            FieldType.NUMBER_INT, FieldType.NUMBER_LONG, FieldType.NUMBER_DECIMAL, FieldType.BOOLEAN, FieldType.DATE,
            FieldType.TIMESTAMP, FieldType.OBJECT_ID, FieldType.REGEX, FieldType.NULL, FieldType.CODE);

    /**
     * These shell-mode writer settings are built once and reused by every shellForm call.
     */
    private static final JsonWriterSettings SHELL_JSON = JsonWriterSettings.builder().outputMode(JsonMode.SHELL).build();

    /**
     * Writes documents as JSON: shell syntax for JSON_MONGO_SHELL, relaxed extended JSON otherwise, one field
     * per line except for JSON_MONGOEXPORT.
     */
    @Override
    public Conversion withFormat(ExportFormat format) {
        // For example, JSON_MONGOEXPORT gives relaxed JSON without indentation, while
        // JSON_MONGO_SHELL gives indented shell syntax.
        JsonWriterSettings settings = JsonWriterSettings.builder()
                .outputMode(format == ExportFormat.JSON_MONGO_SHELL ? JsonMode.SHELL : JsonMode.RELAXED)
                .indent(format != ExportFormat.JSON_MONGOEXPORT)
                .build();
        // A null document becomes empty text rather than an error.
        return document -> new Converted(document == null ? "" : CommandBuilder.toDocument(document).toJson(settings));
    }

    /**
     * Whether values of the type can be converted to other types.
     */
    public static boolean isSupported(FieldType type) {
        return CONVERTIBLE.contains(type);
    }

    /**
     * A fresh value for a new field of the type (empty text, zero, now, a new ObjectId...).
     */
    public Object defaultFor(FieldType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case STRING: return "";
            case SYMBOL: return new Symbol("");
            case CODE: return new Code("");
            case NUMBER: return 0.0d;
            case NUMBER_INT: return 0;
            case NUMBER_LONG: return 0L;
            case NUMBER_DECIMAL: return Decimal128.parse("0");
            case BOOLEAN: return Boolean.FALSE;
            case DATE:
            case ISODATE: return new Date();
            // The seconds since the epoch are truncated to int, and the increment is 1.
            case TIMESTAMP: return new BsonTimestamp((int) (System.currentTimeMillis() / 1000), 1);
            case OBJECT_ID: return new ObjectId();
            case REGEX: return new BsonRegularExpression("");
            case BINARY: return new Binary(new byte[0]);
            case OBJECT: return new Document();
            case ARRAY: return new java.util.ArrayList<>();
            case MIN_KEY: return new MinKey();
            case MAX_KEY: return new MaxKey();
            // Types not listed, NULL included, get null.
            default: return null;
        }
    }

    /**
     * Converts a value of one type into another type, going through its plain text. Null when the
     * value can't be read as the target type.
     */
    public Object convert(FieldType from, Object value, FieldType to) {
        if (to == null) {
            return null;
        }
        // The same type returns the original object without any conversion.
        if (from == to) {
            return value;
        }
        // Converting to NULL gives null, the same value a failed conversion returns.
        if (to == FieldType.NULL) {
            return null;
        }
        // Every target below starts from this text: an ObjectId becomes its 24-character hex
        // string, a Date its UTC ISO string, and a null value empty text.
        final String text = value == null ? "" : plainText(value);
        try {
            switch (to) {
                case STRING: return text;
                case SYMBOL: return new Symbol(text);
                case CODE: return new Code(text);
                // Numbers keep their value directly; other values are parsed, so " 3.5 " gives
                // 3.5. Text that can't be parsed throws NumberFormatException, an
                // IllegalArgumentException, which the catch turns into null.
                case NUMBER: return value instanceof Number n ? n.doubleValue() : Double.parseDouble(text.trim());
                // Numbers other than Decimal128 are narrowed with intValue, which drops the
                // fraction (3.9 gives 3) and can wrap. Text and Decimal128 go through
                // intValueExact, so "3.9", or a value outside the int range, throws
                // ArithmeticException and gives null.
                case NUMBER_INT: return value instanceof Number n && !(value instanceof Decimal128) ? n.intValue() : new BigDecimal(text.trim()).intValueExact();
                // Dates become epoch milliseconds; the text "42" gives 42L, while "4.2" gives
                // null.
                case NUMBER_LONG: return value instanceof Date d ? d.getTime() : value instanceof Number n && !(value instanceof Decimal128) ? n.longValue() : new BigDecimal(text.trim()).longValueExact();
                // A Decimal128 is returned as it is; text such as "abc" throws
                // NumberFormatException and gives null.
                case NUMBER_DECIMAL: return value instanceof Decimal128 d ? d : new Decimal128(new BigDecimal(text.trim()));
                case BOOLEAN: return toBoolean(value, text);
                case DATE:
                case ISODATE: return toDate(value, text);
                // Only a Date converts, to whole seconds with increment 1; any other source gives
                // null.
                case TIMESTAMP: return value instanceof Date d ? new BsonTimestamp((int) (d.getTime() / 1000), 1) : null;
                // The text must be a valid 24-character hex ObjectId; otherwise the constructor
                // throws IllegalArgumentException and null is returned.
                case OBJECT_ID: return value instanceof ObjectId ? value : new ObjectId(text.trim());
                // The whole text, untrimmed, becomes the pattern, with no options.
                case REGEX: return new BsonRegularExpression(text);
                default: return null;
            }
        } catch (IllegalArgumentException | ArithmeticException e) {
            return null;
        }
    }

    /**
     * The node's value as plain text (no type wrapper); containers give the plain text of every
     * leaf, separated by spaces. Used to search field values.
     */
    public String extract(FieldNode node) {
        if (node == null) {
            return "";
        }
        if (node.isPrimitive()) {
            return plainValue(node);
        }
        final StringJoiner joiner = new StringJoiner(" ");
        // Each leaf is cast to FieldNode; for example, leaves 1, "a" and true give "1 a true", and
        // a container without leaves gives empty text.
        for (Object leaf : node.getLeaves()) {
            joiner.add(plainValue((FieldNode) leaf));
        }
        return joiner.toString();
    }

    /**
     * The node's value as plain text, e.g. 5f1d... for an ObjectId.
     */
    public String plainValue(FieldNode node) {
        // This goes through plainText, so dates come out in UTC ISO form and binaries in Base64.
        return node == null ? "" : plainText(node.getValue());
    }

    /**
     * The node's value in shell form, e.g. ObjectId("5f1d...").
     */
    public String formattedValue(FieldNode node) {
        // This goes through the Object overload, so a String value comes back without quotes and
        // anything else in shell form.
        return node == null ? "" : toDisplayString(node.getValue());
    }

    /**
     * Text as is; any other value in shell form.
     */
    public String toDisplayString(String text) {
        // Only null is changed, to the literal text "null"; any other string is returned as it is.
        return text == null ? "null" : text;
    }

    /**
     * A value for display: text as is, any other value in shell form.
     */
    public String toDisplayString(Object value) {
        if (value instanceof String s) {
            return s;
        }
        // A null value reaches shellForm and is shown as "null".
        return shellForm(value);
    }

    // ---------------------------------------------------------------------------------------------

    private static String plainText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date d) {
            // The date is formatted as year-month-day, a T, time with milliseconds and a Z, always
            // in UTC.
            return isoDate(d);
        }
        if (value instanceof ObjectId id) {
            return id.toHexString();
        }
        if (value instanceof BsonTimestamp ts) {
            // Seconds and increment are joined by a comma, for example "1600000000,1".
            return ts.getTime() + "," + ts.getInc();
        }
        if (value instanceof BsonRegularExpression re) {
            // Only the pattern is kept; the regex options are dropped.
            return re.getPattern();
        }
        if (value instanceof Binary b) {
            // Standard Base64 of the raw bytes; the binary subtype is not included.
            return Base64.getEncoder().encodeToString(b.getData());
        }
        if (value instanceof Symbol s) {
            return s.getSymbol();
        }
        if (value instanceof Code c) {
            return c.getCode();
        }
        if (value instanceof Document || value instanceof Map || value instanceof List || value instanceof DBRef) {
            // Containers and DBRefs keep their structure as shell JSON instead of Java's toString.
            return shellForm(value);
        }
        // Everything else, such as numbers, booleans and strings, uses toString.
        return String.valueOf(value);
    }

    private static String shellForm(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Map<?, ?> map) {
            // The cast is unchecked: the map's keys are assumed to be strings when the map is
            // wrapped in a Document.
            return new Document((Map<String, Object>) map).toJson(SHELL_JSON);
        }
        if (value instanceof DBRef ref) {
            // The id is rendered recursively in shell form, and the database name is appended only
            // when it is present.
            return "DBRef(\"" + ref.getCollectionName() + "\", " + shellForm(ref.getId())
                    + (ref.getDatabaseName() == null ? "" : ", \"" + ref.getDatabaseName() + "\"") + ")";
        }
        if (value instanceof Date d) {
            // Dates are rendered here rather than by the driver, so they always use this UTC form
            // with milliseconds.
            return "ISODate(\"" + isoDate(d) + "\")";
        }
        // Everything else is rendered by the driver's shell-mode writer as the value of a field.
        final String json = new Document("v", value).toJson(SHELL_JSON);
        // The first colon is the one after the key v, so colons inside the value are kept.
        final int start = json.indexOf(':') + 1;
        // lastIndexOf reaches the outer brace, so braces inside the value, such as those of a
        // nested document, are kept.
        final int end = json.lastIndexOf('}');
        return json.substring(start, end).trim();
    }

    private static String isoDate(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and the
        // method is static.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // UTC matches the literal Z written at the end by the pattern.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static Boolean toBoolean(Object value, String text) {
        if (value instanceof Number n) {
            // Any nonzero number is true; 0.5 gives true and 0 gives false.
            return n.doubleValue() != 0;
        }
        // The comparison ignores case and surrounding spaces, so "TRUE" and " true " both give
        // true.
        final String t = text.trim().toLowerCase();
        if ("true".equals(t)) {
            return Boolean.TRUE;
        }
        // Empty text, including the text of a null value, is false; any other text, such as "yes",
        // gives null.
        if ("false".equals(t) || t.isEmpty()) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static Date toDate(Object value, String text) {
        // Numbers other than Decimal128 are epoch milliseconds; a Decimal128 falls through to text
        // parsing, which fails for plain numbers and gives null.
        if (value instanceof Number n && !(value instanceof Decimal128)) {
            return new Date(n.longValue());
        }
        if (value instanceof ObjectId id) {
            // This is the creation time embedded in the ObjectId, which has second precision.
            return id.getDate();
        }
        if (value instanceof BsonTimestamp ts) {
            // Timestamp seconds are scaled to milliseconds; the long multiplier keeps the int
            // seconds from overflowing.
            return new Date(ts.getTime() * 1000L);
        }
        try {
            // Only ISO-8601 instants in UTC with a Z suffix parse, such as the text isoDate
            // produces; other text gives null.
            return Date.from(Instant.parse(text.trim()));
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
