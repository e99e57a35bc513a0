/*
 * Wraps one raw JDBC cell value together with its column definition and a separate null flag, and
 * converts the value to Java types on demand. Every accessor first treats the cell as null when
 * the flag is set or the value is null. After that, it either converts values of the types it
 * knows or returns null for any other type. asString and asBytes read CLOB, BLOB and SQLXML
 * contents fully into memory, and they log and return null if reading fails. getValueType defers
 * to the column and passes the held value, because the value can change the type chosen for
 * NUMERIC columns.
 */
package t3.veltavio.column;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.pmw.tinylog.Logger;

import t3.veltavio.conversion.InstantConverter;

public class CellValue {

    private final ColumnDefinition column;
    private final Object value;
    /**
     * When set, the cell reads as null even if value holds an object; every accessor checks it
     * before looking at value.
     */
    private final boolean nullFlag;

    public CellValue(ColumnDefinition column, Object value, boolean nullFlag) {
        this.column = column;
        this.value = value;
        this.nullFlag = nullFlag;
    }

    public ColumnDefinition getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public boolean getNullFlag() {
        return nullFlag;
    }

    /**
     * The value matters only for NUMERIC columns, where a BigDecimal with a fractional part turns
     * INT64 into DECIMAL.
     */
    public ValueType getValueType() {
        return getColumn().valueTypeFor(value);
    }

    /**
     * Checks run in a fixed order and the first matching type wins; anything unmatched falls back
     * to toString(). Any exception while reading is logged and yields null.
     */
    public String asString() {

        if (nullFlag || value == null) {
            return null;
        }

        try {
            if (value instanceof String) {
                return (String) value;
            }

            if (value instanceof Clob) {
                // The whole CLOB is copied into memory, and try-with-resources closes the reader
                // even if copying throws.
                try (Reader characterStream = ((Clob) value).getCharacterStream()) {
                    StringWriter stringWriter = new StringWriter();
                    IOUtils.copy(characterStream, stringWriter);
                    return stringWriter.toString();
                }
            }

            // The check matches on the simple class name, so that class need not be on the compile
            // classpath.
            if (value.getClass().getSimpleName().equals("PGobject")) {
                return value.toString();
            }

            if (value instanceof byte[]) {
                // Raw bytes are decoded as UTF-8.
                return new String((byte[]) value, "UTF-8");
            }

            if (value instanceof SQLXML) {
                return ((SQLXML) value).getString();
            }

            if (value instanceof Timestamp) {
                Timestamp cast = (Timestamp) value;
                Time result = new Time(cast.getTime());
                return result.toString();
            }

            return value.toString();

        } catch (Exception ex) {
            Logger.error(ex);
            return null;
        }
    }

    /**
     * Strings are read as integers, where any nonzero value is true, so "0" gives false and "2"
     * gives true. Any other type gives null.
     */
    public Boolean asBoolean() {
        if (nullFlag || value == null) {
            return null;
        }

        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            return Integer.parseInt((String) value) != 0;
        } else {
            return null;
        }
    }

    /**
     * A byte[] is returned as the same array, not a copy. UUIDs and BLOBs are converted, and any
     * other type gives null.
     */
    public byte[] asBytes() {

        if (nullFlag || value == null) {
            return null;
        }

        try {

            if (value instanceof byte[]) {
                return (byte[]) value;
            }

            if (value instanceof UUID) {
                UUID cast = (UUID) value;
                // ByteBuffer writes big-endian by default, so bytes 0 to 7 hold the most
                // significant half of the UUID and bytes 8 to 15 hold the least significant half.
                ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
                bb.putLong(cast.getMostSignificantBits());
                bb.putLong(cast.getLeastSignificantBits());
                return bb.array();
            }

            if (value instanceof Blob) {
                try (InputStream binaryStream = ((Blob) value).getBinaryStream()) {
                    return IOUtils.toByteArray(binaryStream);
                }
            }

            return null;

        } catch (Exception exception) {
            Logger.error(exception);
            return null;
        }
    }

    /**
     * Any Number is widened or converted to double, and strings and all other types give null.
     */
    public Double asDouble() {
        if (nullFlag || value == null) {
            return null;
        }

        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else {
            return null;
        }
    }

    /**
     * intValue() narrows larger numbers, so a Long of 4294967297 (2^32 + 1) comes back as 1.
     */
    public Integer asInteger() {
        if (nullFlag || value == null) {
            return null;
        }

        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return null;
    }

    public Long asLong() {
        if (nullFlag || value == null) {
            return null;
        }

        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return null;
    }

    /**
     * Parses whatever asString produces. Parse failures are logged as a warning and give null.
     */
    public JsonElement asJsonElement() {
        String asString = asString();
        try {
            return new JsonParser().parse(asString);
        } catch (Exception ex) {
            Logger.warn(ex);
            return null;
        }
    }

    /**
     * The converter decides how this cell becomes an Instant, and an empty result maps to null.
     */
    public java.util.Date toDate(InstantConverter converter) {
        Optional<Instant> asInstant = converter.toInstant(this);
        return asInstant.map(Date::from).orElse(null);
    }

    /**
     * An existing BigDecimal is returned as is, other Numbers are converted, and anything else
     * gives null.
     */
    public BigDecimal asBigDecimal() {
        if (nullFlag || value == null) {
            return null;
        }

        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Number) {
            // Going through the decimal string keeps the printed digits, so a Double of 0.1
            // becomes exactly 0.1 instead of its binary expansion.
            return new BigDecimal(value + "");
        } else {
            return null;
        }
    }
}
