/*
 * Writes document trees of FieldNode and plain BSON values as JSON text in the dialect chosen by
 * the ExportFormat. The dialects are mongo shell syntax with constructors such as NumberLong(5),
 * pure multi-line JSON with plain values, and the other formats with $-key wrappers. render walks
 * the tree with writeNode and records in two identity maps where each node's text starts and ends,
 * while format and render(Document) go straight to writeValue. The format and the cut-off mode
 * live in fields that every writer reads, so each entry point sets the cut-off before writing;
 * mongoexport is the only format written on one line without indentation.
 */
package t3.utils.io;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.BsonUndefined;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import com.mongodb.DBRef;

import app.utils.CutOffMode;
import app.utils.RenderedText;
import app.utils.TypeHints;
import app.utils.document.ArrayDocumentField;
import app.utils.document.ArrayField;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.ObjectField;
import t3.utils.export.ExportFormat;

/**
 * Renders document trees and single values as text in one of the JSON formats (mongo shell
 * syntax by default), recording where each field's value starts and ends in the text.
 */
public class JsonRenderer {

    /**
     * One indent unit per nesting level in multi-line output.
     */
    private static final String INDENT = "    ";
    /** Binary values longer than this are shown by their size when binary blobs are cut off. */
    private static final int BLOB_DISPLAY_LIMIT = 64;

    /**
     * Shell syntax applies until withFormat chooses another JSON format.
     */
    private ExportFormat format = ExportFormat.JSON_MONGO_SHELL;
    private CutOffMode cutOff = CutOffMode.NONE;

    /** Renders in the given format from now on. */
    public JsonRenderer withFormat(ExportFormat format) {
        // A null or non-JSON format falls back to shell syntax, so the writers only ever see JSON
        // formats.
        this.format = format == null || !format.isJson ? ExportFormat.JSON_MONGO_SHELL : format;
        return this;
    }

    /** Renders the field (a whole document, an object, an array or a single value). */
    public RenderedText render(FieldNode node, TypeHints hints) {
        return render(node, CutOffMode.NONE);
    }

    /** Renders the field, shortening large values as the cut-off mode says (for display only). */
    public RenderedText render(FieldNode node, CutOffMode mode) {
        this.cutOff = mode == null ? CutOffMode.NONE : mode;
        // Identity maps key the offsets by node instance, so nodes that are equal but in different
        // places keep separate spans.
        Map<FieldNode, Integer> starts = new IdentityHashMap<>();
        Map<FieldNode, Integer> ends = new IdentityHashMap<>();
        StringBuilder out = new StringBuilder();
        writeNode(out, node, 0, starts, ends);
        return new RenderedText(out.toString(), starts, ends);
    }

    /** Renders a plain value (a BSON value as the driver decodes it). */
    public RenderedText format(Object value) {
        this.cutOff = CutOffMode.NONE;
        StringBuilder out = new StringBuilder();
        writeValue(out, value, 0);
        // A plain value has no nodes, so both maps stay empty.
        return new RenderedText(out.toString(), new IdentityHashMap<>(), new IdentityHashMap<>());
    }

    /** Renders a BSON document. */
    public String render(Document document) {
        this.cutOff = CutOffMode.NONE;
        StringBuilder out = new StringBuilder();
        writeValue(out, document, 0);
        return out.toString();
    }

    private boolean multiLine() {
        // Every format except mongoexport breaks lines and indents.
        return format != ExportFormat.JSON_MONGOEXPORT;
    }

    private void newLine(StringBuilder out, int level) {
        // In mongoexport no line break or indentation is written at all, which keeps the whole
        // output on one line.
        if (multiLine()) {
            out.append('\n');
            for (int i = 0; i < level; i++) {
                out.append(INDENT);
            }
        }
    }

    private String keySeparator() {
        // Shell syntax uses " : ", the other multi-line formats ": ", and mongoexport ":" with no
        // spaces.
        return format == ExportFormat.JSON_MONGO_SHELL ? " : " : (multiLine() ? ": " : ":");
    }

    private void writeNode(StringBuilder out, FieldNode node, int level, Map<FieldNode, Integer> starts,
                           Map<FieldNode, Integer> ends) {
        // The start is taken before anything is written and the end after, so the span covers the
        // whole value including brackets but not the key in front of it.
        starts.put(node, out.length());
        if (node instanceof ArrayDocumentField arrayDocument) {
            // An array document shows only its array node, and both nodes get the same span.
            writeNode(out, arrayDocument.getArrayNode(), level, starts, ends);
        } else if (node instanceof ObjectField object) {
            List<FieldNode> children = object.getChildren();
            // In the mode that cuts off objects, objects at level 2 or deeper (the root's
            // grandchildren and below) are replaced by a field count, except document nodes; for
            // example, an object of three fields there becomes "{ 3 fields }", and an empty one
            // becomes "{ 0 fields }", because the collapse test comes before the empty test.
            boolean collapse = cutOff == CutOffMode.CUT_OFF_BINARY_BLOBS_OBJECTS_ARRAYS && level >= 2
                    && !(node instanceof DocumentField);
            if (collapse) {
                out.append("{ ").append(children.size()).append(children.size() == 1 ? " field }" : " fields }");
            } else if (children.isEmpty()) {
                out.append("{}");
            } else {
                out.append('{');
                for (int i = 0; i < children.size(); i++) {
                    FieldNode child = children.get(i);
                    // Each child starts on its own line one level deeper, and the closing brace
                    // returns to the parent's level.
                    newLine(out, level + 1);
                    // Keys go through the same escaping as string values.
                    writeString(out, child.getName());
                    out.append(keySeparator());
                    writeNode(out, child, level + 1, starts, ends);
                    // A comma follows every child except the last.
                    if (i < children.size() - 1) {
                        out.append(',');
                    }
                }
                newLine(out, level);
                out.append('}');
            }
        } else if (node instanceof ArrayField array) {
            List<FieldNode> children = array.getChildList();
            // Arrays collapse at the same depth in that mode, with no exception for any node type,
            // e.g. "[ 1 element ]".
            if (cutOff == CutOffMode.CUT_OFF_BINARY_BLOBS_OBJECTS_ARRAYS && level >= 2) {
                out.append("[ ").append(children.size()).append(children.size() == 1 ? " element ]" : " elements ]");
            } else if (children.isEmpty()) {
                out.append("[]");
            } else {
                out.append('[');
                for (int i = 0; i < children.size(); i++) {
                    newLine(out, level + 1);
                    FieldNode child = children.get(i);
                    if (child == null) {
                        // A null element is written as null but gets no recorded span.
                        out.append("null");
                    } else {
                        writeNode(out, child, level + 1, starts, ends);
                    }
                    if (i < children.size() - 1) {
                        out.append(',');
                    }
                }
                newLine(out, level);
                out.append(']');
            }
        } else {
            writeLeaf(out, node, level);
        }
        ends.put(node, out.length());
    }

    private void writeLeaf(StringBuilder out, FieldNode node, int level) {
        Object value = node.getValue();
        // A missing value of type UNDEFINED is written as undefined rather than null.
        if (value == null && node.getFieldType() == FieldType.UNDEFINED) {
            value = new BsonUndefined();
        }
        writeValue(out, value, level);
    }

    private void writeValue(StringBuilder out, Object value, int level) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String text) {
            writeString(out, text);
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Integer number) {
            // Ints are NumberInt(5) in shell syntax and the plain number in every other format,
            // because extendedInRelaxed is false.
            writeTyped(out, "NumberInt", String.valueOf(number), "$numberInt", String.valueOf(number), false, number.toString());
        } else if (value instanceof Long number) {
            // Longs are NumberLong(5) in shell syntax; writeTyped keeps them plain in the other
            // formats as well.
            writeTyped(out, "NumberLong", String.valueOf(number), "$numberLong", String.valueOf(number), true, number.toString());
        } else if (value instanceof Double number) {
            // Doubles have no wrapper, and formatDouble keeps a decimal point on whole values.
            out.append(formatDouble(number));
        } else if (value instanceof Number number && !(value instanceof Decimal128)) {
            out.append(number);
        } else if (value instanceof Decimal128 decimal) {
            // In shell syntax the value is quoted inside the constructor, e.g.
            // NumberDecimal("1.5"); the other formats give {"$numberDecimal": "1.5"}, except pure
            // JSON, which writes an unquoted 1.5.
            writeTyped(out, "NumberDecimal", quote(decimal.toString()), "$numberDecimal", quote(decimal.toString()), true,
                    decimal.toString());
        } else if (value instanceof ObjectId id) {
            // ObjectIds, and dates below, stay quoted strings even in pure JSON.
            writeTyped(out, "ObjectId", quote(id.toHexString()), "$oid", quote(id.toHexString()), true, quote(id.toHexString()));
        } else if (value instanceof Date date) {
            String iso = isoDate(date);
            writeTyped(out, "ISODate", quote(iso), "$date", quote(iso), true, quote(iso));
        } else if (value instanceof BsonTimestamp ts) {
            if (format == ExportFormat.JSON_MONGO_SHELL) {
                out.append("Timestamp(").append(ts.getTime()).append(", ").append(ts.getInc()).append(')');
            } else if (format == ExportFormat.JSON_PURE_MULTILINE) {
                // Pure JSON keeps only the time part of a timestamp and drops the increment.
                out.append(ts.getTime());
            } else {
                out.append("{\"$timestamp\"").append(keySeparator()).append("{\"t\"").append(keySeparator()).append(ts.getTime())
                        .append(", \"i\"").append(keySeparator()).append(ts.getInc()).append("}}");
            }
        } else if (value instanceof UUID uuid) {
            writeTyped(out, "UUID", quote(uuid.toString()), "$uuid", quote(uuid.toString()), true, quote(uuid.toString()));
        } else if (value instanceof Binary binary) {
            writeBinary(out, binary);
        } else if (value instanceof byte[] bytes) {
            // Raw byte arrays are wrapped so that they render like a Binary of the default
            // subtype.
            writeBinary(out, new Binary(bytes));
        } else if (value instanceof BsonRegularExpression regex) {
            writeRegex(out, regex.getPattern(), regex.getOptions());
        } else if (value instanceof Pattern pattern) {
            // Java pattern flags become option letters through flags; for example,
            // CASE_INSENSITIVE turns abc into /abc/i.
            writeRegex(out, pattern.pattern(), flags(pattern.flags()));
        } else if (value instanceof CodeWithScope code) {
            if (format == ExportFormat.JSON_MONGO_SHELL) {
                out.append("Code(");
                writeString(out, code.getCode());
                out.append(", ");
                // The scope is written at the same level as the code, so its lines are indented
                // like the surrounding value.
                writeValue(out, code.getScope(), level);
                out.append(')');
            } else {
                // Outside shell syntax, only the code text is kept and the scope is dropped.
                writeString(out, code.getCode());
            }
        } else if (value instanceof Code code) {
            if (format == ExportFormat.JSON_MONGO_SHELL) {
                out.append("Code(");
                writeString(out, code.getCode());
                out.append(')');
            } else if (format == ExportFormat.JSON_PURE_MULTILINE) {
                writeString(out, code.getCode());
            } else {
                out.append("{\"$code\"").append(keySeparator());
                writeString(out, code.getCode());
                out.append('}');
            }
        } else if (value instanceof Symbol symbol) {
            // Symbols are written as ordinary strings in every format.
            writeString(out, symbol.getSymbol());
        } else if (value instanceof MinKey) {
            writeKeyword(out, "MinKey", "{\"$minKey\"" + keySeparator() + "1}");
        } else if (value instanceof MaxKey) {
            writeKeyword(out, "MaxKey", "{\"$maxKey\"" + keySeparator() + "1}");
        } else if (value instanceof BsonUndefined) {
            writeKeyword(out, "undefined", "{\"$undefined\"" + keySeparator() + "true}");
        } else if (value instanceof DBRef ref) {
            writeDbRef(out, ref, level);
        } else if (value instanceof Map<?, ?> map) {
            if (map.isEmpty()) {
                out.append("{}");
                return;
            }
            out.append('{');
            int i = 0;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                newLine(out, level + 1);
                // Keys of any type are written through String.valueOf, so a null key becomes
                // "null".
                writeString(out, String.valueOf(entry.getKey()));
                out.append(keySeparator());
                writeValue(out, entry.getValue(), level + 1);
                // The pre-incremented count is compared with the map size to leave the comma off
                // the last entry.
                if (++i < map.size()) {
                    out.append(',');
                }
            }
            newLine(out, level);
            out.append('}');
        } else if (value instanceof List<?> list) {
            if (list.isEmpty()) {
                out.append("[]");
                return;
            }
            out.append('[');
            for (int i = 0; i < list.size(); i++) {
                newLine(out, level + 1);
                writeValue(out, list.get(i), level + 1);
                if (i < list.size() - 1) {
                    out.append(',');
                }
            }
            newLine(out, level);
            out.append(']');
        } else if (value instanceof FieldNode node) {
            // A node met as a plain value is drawn with throwaway maps, so its spans are not kept.
            writeNode(out, node, level, new IdentityHashMap<>(), new IdentityHashMap<>());
        } else {
            // Any other type falls back to its toString, written as a quoted string.
            writeString(out, value.toString());
        }
    }

    /**
     * Writes a typed value: Constructor(args) in shell syntax, {"$key": value} in extended JSON
     * (except relaxed numbers, which stay plain), the plain value in pure JSON.
     */
    private void writeTyped(StringBuilder out, String constructor, String args, String extendedKey,
                            String extendedValue, boolean extendedInRelaxed, String plain) {
        switch (format) {
            case JSON_MONGO_SHELL -> out.append(constructor).append('(').append(args).append(')');
            case JSON_PURE_MULTILINE -> out.append(plain);
            default -> {
                // In the remaining formats, a typed value gets the {"$key": value} wrapper only
                // when extendedInRelaxed is set and it is not a long; ints and longs therefore
                // stay plain, e.g. 5 rather than {"$numberLong": "5"}.
                if (extendedInRelaxed && !"$numberLong".equals(extendedKey)) {
                    out.append("{\"").append(extendedKey).append('"').append(keySeparator()).append(extendedValue).append('}');
                } else {
                    out.append(plain);
                }
            }
        }
    }

    private void writeKeyword(StringBuilder out, String shell, String extended) {
        if (format == ExportFormat.JSON_MONGO_SHELL) {
            out.append(shell);
        } else if (format == ExportFormat.JSON_PURE_MULTILINE) {
            // Pure JSON has no counterpart for these keywords, so MinKey, MaxKey and undefined all
            // become null.
            out.append("null");
        } else {
            out.append(extended);
        }
    }

    private void writeBinary(StringBuilder out, Binary binary) {
        byte[] data = binary.getData();
        // In any cut-off mode, data over 64 bytes is replaced by its size, so 100 bytes show as
        // "<100 bytes>"; data of 64 bytes or less, or any data with NONE, is written as Base64.
        String base64 = cutOff != CutOffMode.NONE && data.length > BLOB_DISPLAY_LIMIT
                ? "<" + data.length + " bytes>" : Base64.getEncoder().encodeToString(data);
        if (format == ExportFormat.JSON_MONGO_SHELL) {
            // The shell form writes the subtype as a decimal number, as in BinData(0, "..."),
            // while the extended form writes it as two hex digits.
            out.append("BinData(").append(binary.getType()).append(", ").append(quote(base64)).append(')');
        } else if (format == ExportFormat.JSON_PURE_MULTILINE) {
            out.append(quote(base64));
        } else {
            out.append("{\"$binary\"").append(keySeparator()).append("{\"base64\"").append(keySeparator())
                    .append(quote(base64)).append(", \"subType\"").append(keySeparator())
                    .append(quote(String.format("%02x", binary.getType()))).append("}}");
        }
    }

    private void writeRegex(StringBuilder out, String pattern, String options) {
        if (format == ExportFormat.JSON_MONGO_SHELL) {
            // Slashes inside the pattern are escaped so that they do not end the literal; for
            // example, a/b becomes /a\/b/.
            out.append('/').append(pattern.replace("/", "\\/")).append('/').append(options);
        } else if (format == ExportFormat.JSON_PURE_MULTILINE) {
            writeString(out, pattern);
        } else {
            out.append("{\"$regularExpression\"").append(keySeparator()).append("{\"pattern\"").append(keySeparator());
            writeString(out, pattern);
            out.append(", \"options\"").append(keySeparator());
            writeString(out, options);
            out.append("}}");
        }
    }

    private void writeDbRef(StringBuilder out, DBRef ref, int level) {
        if (format == ExportFormat.JSON_MONGO_SHELL) {
            out.append("DBRef(");
            writeString(out, ref.getCollectionName());
            out.append(", ");
            writeValue(out, ref.getId(), level);
            // The database name is appended only when the reference has one, e.g. DBRef("coll",
            // id, "db").
            if (ref.getDatabaseName() != null) {
                out.append(", ");
                writeString(out, ref.getDatabaseName());
            }
            out.append(')');
        } else {
            // Other formats build a $ref/$id document, with $db when present, and write it through
            // the Map branch, so its layout follows the current format.
            Document document = new Document("$ref", ref.getCollectionName()).append("$id", ref.getId());
            if (ref.getDatabaseName() != null) {
                document.append("$db", ref.getDatabaseName());
            }
            writeValue(out, document, level);
        }
    }

    /**
     * Only the four flags that have option letters are kept, in the order i, m, s, x; for example,
     * CASE_INSENSITIVE | DOTALL gives "is", and other flags such as UNICODE_CASE are dropped.
     */
    public static String flags(int flags) {
        StringBuilder options = new StringBuilder();
        if ((flags & Pattern.CASE_INSENSITIVE) != 0) {
            options.append('i');
        }
        if ((flags & Pattern.MULTILINE) != 0) {
            options.append('m');
        }
        if ((flags & Pattern.DOTALL) != 0) {
            options.append('s');
        }
        if ((flags & Pattern.COMMENTS) != 0) {
            options.append('x');
        }
        return options.toString();
    }

    private static String formatDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            // NaN and the infinities keep Java's names, NaN and Infinity.
            return Double.toString(value);
        }
        // Whole values below 1e15 in magnitude get one decimal, so 3 becomes "3.0", and
        // Locale.ROOT keeps the separator a point; larger or fractional values use
        // Double.toString, e.g. 1.0E15 or 0.1.
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return String.format(Locale.ROOT, "%.1f", value);
        }
        return Double.toString(value);
    }

    /** ISO 8601 in UTC with milliseconds, e.g. 2024-05-01T10:15:30.000+0000. */
    public static String isoDate(Date date) {
        // A formatter is made for each call rather than shared, since SimpleDateFormat keeps
        // mutable state; the Z is a literal letter.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // With the zone set to UTC, the epoch itself renders as 1970-01-01T00:00:00.000Z.
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso.format(date);
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder();
        writeString(out, text);
        return out.toString();
    }

    private static void writeString(StringBuilder out, String text) {
        out.append('"');
        // The named escapes cover the quote, the backslash and the common control characters;
        // everything from 0x20 up, including non-ASCII, is copied as is.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        out.append('"');
    }
}
