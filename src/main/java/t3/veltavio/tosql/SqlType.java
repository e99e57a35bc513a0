/*
 * Maps document field types to ten SQL column kinds, writes each kind as a column type for five
 * dialects, and converts document values to the Java object bound to such a column. forFieldType
 * picks the kind, definition hands the kind and its sizes to the dialect's select, and the
 * to*SqlType methods spell the type, taking lengths, precision and scale from TypeOptions. Several
 * of those methods clamp the decimal precision to a per-dialect ceiling. convert turns each value
 * into the single Java class of its kind, with the private text helper as the common fallback;
 * SqlValue wraps the result.
 */
package t3.veltavio.tosql;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.bson.BsonTimestamp;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

import app.utils.document.FieldType;
import t3.veltavio.SqlFormat;

/**
 * The column types a migration to SQL writes, with their name in each dialect and the conversion
 * of a document value to the Java value bound to the column.
 */
public enum SqlType {

    STRING("Short text"),
    TEXT("Long text"),
    INTEGER("Integer"),
    LONG("Big integer"),
    DOUBLE("Double"),
    DECIMAL("Decimal"),
    BOOLEAN("Boolean"),
    DATE("Date and time"),
    BYTES("Binary"),
    BINARY("Fixed binary");

    private final String description;

    SqlType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /** The column type for values of a document field type. */
    public static SqlType forFieldType(FieldType type) {
        // A null field type falls back to TEXT, as does any field type the switch doesn't list.
        if (type == null) {
            return TEXT;
        }
        return switch (type) {
            case NUMBER_INT -> INTEGER;
            case NUMBER_LONG -> LONG;
            case NUMBER, NAN, INFINITY, PLUS_INFINITY, MINUS_INFINITY -> DOUBLE;
            case NUMBER_DECIMAL -> DECIMAL;
            case BOOLEAN, TRUE, FALSE -> BOOLEAN;
            case DATE, ISODATE, TIMESTAMP -> DATE;
            case BINARY -> BYTES;
            // Ids, UUID variants, regexes and hex values become STRING, so convert writes them
            // through text(), an ObjectId as its 24-character hex string.
            case OBJECT_ID, UUID, LUUID, CSUUID, JUUID, PYUUID, STRING, SYMBOL, REGEX, HEXADECIMAL -> STRING;
            default -> TEXT;
        };
    }

    /** The type of this column in the dialect. */
    public SqlTypeDefinition definition(SqlFormat format, TypeOptions options) {
        // Null options are replaced by TypeOptions.DEFAULT here, so the dialect methods below
        // never receive null.
        return format.select(new SqlTypeMappings(this, format, options == null ? TypeOptions.DEFAULT : options));
    }

    SqlTypeDefinition toMySqlType(SqlFormat format, TypeOptions options) {
        return new SqlTypeDefinition(switch (this) {
            case STRING -> "VARCHAR(" + options.getStringLength() + ")";
            case TEXT -> "LONGTEXT";
            case INTEGER -> "INT";
            case LONG -> "BIGINT";
            case DOUBLE -> "DOUBLE";
            // Only the precision is capped, at 65, and the scale passes unchanged: precision 70
            // with scale 10 gives DECIMAL(65,10), while the default 34 stays as is.
            case DECIMAL -> "DECIMAL(" + Math.min(options.getDecimalPrecision(), 65) + "," + options.getDecimalScale() + ")";
            case BOOLEAN -> "BOOLEAN";
            case DATE -> "DATETIME(3)";
            case BYTES -> "LONGBLOB";
            case BINARY -> "VARBINARY(" + options.getStringLength() + ")";
        });
    }

    SqlTypeDefinition toMicrosoftSqlType(SqlFormat format, TypeOptions options) {
        return new SqlTypeDefinition(switch (this) {
            case STRING -> "NVARCHAR(" + options.getStringLength() + ")";
            case TEXT -> "NVARCHAR(MAX)";
            case INTEGER -> "INT";
            case LONG -> "BIGINT";
            case DOUBLE -> "FLOAT";
            // Same clamp with a cap of 38, so the default options give DECIMAL(34,10).
            case DECIMAL -> "DECIMAL(" + Math.min(options.getDecimalPrecision(), 38) + "," + options.getDecimalScale() + ")";
            case BOOLEAN -> "BIT";
            case DATE -> "DATETIME2";
            case BYTES -> "VARBINARY(MAX)";
            case BINARY -> "VARBINARY(" + options.getStringLength() + ")";
        });
    }

    SqlTypeDefinition toOracleSqlType(SqlFormat format, TypeOptions options) {
        return new SqlTypeDefinition(switch (this) {
            // The CHAR qualifier makes the length count characters rather than bytes.
            case STRING -> "VARCHAR2(" + options.getStringLength() + " CHAR)";
            case TEXT -> "CLOB";
            case INTEGER -> "NUMBER(10)";
            case LONG -> "NUMBER(19)";
            case DOUBLE -> "BINARY_DOUBLE";
            case DECIMAL -> "NUMBER(" + Math.min(options.getDecimalPrecision(), 38) + "," + options.getDecimalScale() + ")";
            case BOOLEAN -> "NUMBER(1)";
            case DATE -> "TIMESTAMP";
            case BYTES -> "BLOB";
            // Only the RAW length is capped: a string length of 4000 gives RAW(2000) for BINARY
            // but VARCHAR2(4000 CHAR) for STRING.
            case BINARY -> "RAW(" + Math.min(options.getStringLength(), 2000) + ")";
        });
    }

    SqlTypeDefinition toPostgreSqlType(SqlFormat format, TypeOptions options) {
        return new SqlTypeDefinition(switch (this) {
            case STRING -> "VARCHAR(" + options.getStringLength() + ")";
            case TEXT -> "TEXT";
            case INTEGER -> "INTEGER";
            case LONG -> "BIGINT";
            case DOUBLE -> "DOUBLE PRECISION";
            // Unlike the other dialects, the precision is written without a cap, and both byte
            // kinds share BYTEA, so BINARY's length option has no effect here.
            case DECIMAL -> "NUMERIC(" + options.getDecimalPrecision() + "," + options.getDecimalScale() + ")";
            case BOOLEAN -> "BOOLEAN";
            case DATE -> "TIMESTAMP";
            case BYTES, BINARY -> "BYTEA";
        });
    }

    SqlTypeDefinition toDB2SqlType(SqlFormat format, TypeOptions options) {
        return new SqlTypeDefinition(switch (this) {
            case STRING -> "VARCHAR(" + options.getStringLength() + ")";
            case TEXT -> "CLOB";
            case INTEGER -> "INTEGER";
            case LONG -> "BIGINT";
            case DOUBLE -> "DOUBLE";
            // Cap of 31, so the default precision 34 becomes DECIMAL(31,10) in this dialect.
            case DECIMAL -> "DECIMAL(" + Math.min(options.getDecimalPrecision(), 31) + "," + options.getDecimalScale() + ")";
            case BOOLEAN -> "BOOLEAN";
            case DATE -> "TIMESTAMP";
            case BYTES -> "BLOB";
            case BINARY -> "VARBINARY(" + options.getStringLength() + ")";
        });
    }

    /**
     * The Java value of a document value for a column of this type: a String, Integer, Long,
     * Double, BigDecimal, Boolean, Date or byte[]; null stays null. Values of another kind are
     * converted where that makes sense (a number to text, an ObjectId to its hex string...).
     */
    public Object convert(Object value) {
        // Null is returned before the switch, so no branch below has to handle it.
        if (value == null) {
            return null;
        }
        return switch (this) {
            case STRING, TEXT -> text(value);
            // A Number is narrowed with intValue, a Boolean becomes 1 or 0, and anything else is
            // trimmed text given to Integer.parseInt, so " 42 " gives 42 while "4.2" throws
            // NumberFormatException.
            case INTEGER -> value instanceof Number n ? Integer.valueOf(n.intValue())
                    : value instanceof Boolean b ? Integer.valueOf(b ? 1 : 0) : Integer.valueOf(Integer.parseInt(text(value).trim()));
            // Date is tested first, so it becomes epoch milliseconds rather than text: new
            // Date(1000) gives 1000L.
            case LONG -> value instanceof Date d ? Long.valueOf(d.getTime()) : value instanceof Number n ? Long.valueOf(n.longValue())
                    : value instanceof Boolean b ? Long.valueOf(b ? 1 : 0) : Long.valueOf(Long.parseLong(text(value).trim()));
            case DOUBLE -> value instanceof Decimal128 d ? Double.valueOf(d.doubleValue()) : value instanceof Number n ? Double.valueOf(n.doubleValue())
                    : Double.valueOf(Double.parseDouble(text(value).trim()));
            // Other numbers go through their text, so a Double 0.1 becomes BigDecimal 0.1 from
            // "0.1" rather than the long binary expansion that new BigDecimal(0.1) gives.
            case DECIMAL -> value instanceof Decimal128 d ? d.bigDecimalValue() : value instanceof BigDecimal b ? b
                    : new BigDecimal(text(value).trim());
            // Any non-zero number is true, 0.5 included; text goes through Boolean.parseBoolean,
            // so only "true" in any case is true and "yes" or "1" read as false.
            case BOOLEAN -> value instanceof Boolean b ? b : value instanceof Number n ? Boolean.valueOf(n.doubleValue() != 0)
                    : Boolean.valueOf(Boolean.parseBoolean(text(value).trim()));
            // A BsonTimestamp holds seconds, hence the factor 1000; an ObjectId gives its embedded
            // time; a Number is taken as epoch milliseconds; any other kind, text included, gives
            // null.
            case DATE -> value instanceof Date d ? d : value instanceof BsonTimestamp t ? new Date(t.getTime() * 1000L)
                    : value instanceof ObjectId id ? id.getDate() : value instanceof Number n ? new Date(n.longValue()) : null;
            // The fallback is the UTF-8 bytes of text(), so an ObjectId is stored as the bytes of
            // its hex string.
            case BYTES, BINARY -> value instanceof Binary b ? b.getData() : value instanceof byte[] bytes ? bytes
                    : text(value).getBytes(StandardCharsets.UTF_8);
        };
    }

    /**
     * Shared text form for convert: an ObjectId as hex, a Binary as lowercase hex of its data
     * (bytes 0x0A, 0xFF give "0aff"), anything else through String.valueOf.
     */
    private static String text(Object value) {
        if (value instanceof ObjectId id) {
            return id.toHexString();
        }
        if (value instanceof Binary binary) {
            return java.util.HexFormat.of().formatHex(binary.getData());
        }
        return String.valueOf(value);
    }

    /**
     * Displays show the description, such as "Short text", while valueOf and name() still use the
     * constant name STRING.
     */
    @Override
    public String toString() {
        return description;
    }
}
