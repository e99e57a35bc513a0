/*
 * Immutable description of one column, holding its name, JDBC type, database type name and
 * precision, which it maps to a ValueType. toValueType maps from this metadata alone, while
 * valueTypeFor also takes a concrete cell value, which only affects NUMERIC columns. A type name
 * of "json" wins over any JDBC type. Otherwise the JDBC type decides, and unrecognized kinds fall
 * back to guessing from the type name.
 */
package t3.veltavio.column;

import com.google.common.base.Strings;

import java.math.BigDecimal;

public class ColumnDefinition {

    private final String name;
    private final JdbcType jdbcType;
    private final String typeName;
    private final int precision;

    public ColumnDefinition(String name, JdbcType jdbcType, String typeName, int precision) {
        this.name = name;
        this.jdbcType = jdbcType;
        this.typeName = typeName;
        this.precision = precision;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    public ValueType toValueType() {
        return mapJdbcType(jdbcType, typeName, precision, null);
    }

    public ValueType valueTypeFor(Object value) {
        return mapJdbcType(jdbcType, typeName, precision, value);
    }

    public JdbcType getJdbcType() {
        return jdbcType;
    }

    public int getPrecision() {
        return precision;
    }

    /**
     * The "json" check ignores case but needs an exact match, and it runs before the switch, so a
     * VARCHAR column whose type name is "JSON" still maps to JSON.
     */
    private static ValueType mapJdbcType(JdbcType jdbcType, String typeName, Integer precision, Object value) {
        if ("json".equalsIgnoreCase(typeName)) {
            return ValueType.JSON;
        }

        switch (jdbcType) {
            case BFILE:
            case BINARY:
            case BLOB:
            case VARBINARY:
            case LONGVARBINARY:
                return ValueType.BYTES;
            case DATE:
            case TIMESTAMP:
            case TIMESTAMP_WITH_TIMEZONE:
            case TIMESTAMP_WITH_LOCAL_TIMEZONE:
                return ValueType.TIMESTAMP;
            case BOOLEAN:
            case BIT:
                return ValueType.BOOL;
            case ROWID:
            case BIGINT:
                return ValueType.INT64;
            case INTERVAL_DAY_TO_SECOND:
            case INTERVAL_YEAR_TO_MONTH:
            case INTEGER:
            case TINYINT:
            case SMALLINT:
                return ValueType.INT32;
            case DECIMAL:
                return ValueType.DECIMAL;
            case BINARY_DOUBLE:
            case BINARY_FLOAT:
            case DOUBLE:
            case FLOAT:
            case REAL:
                return ValueType.DOUBLE;
            case NUMERIC:
                return mapNumericType(precision, value);
            case CHAR:
            case NCHAR:
            case NVARCHAR:
            case VARCHAR:
            case LONGNVARCHAR:
            case LONGVARCHAR:
            case CLOB:
            case NCLOB:
            case SQLXML:
            case TIME:
            case TIME_WITH_TIMEZONE:
                return ValueType.STRING;
            case REF:
            case REF_CURSOR:
            case STRUCT:
            case ARRAY:
                return ValueType.JSON;

            case DATALINK:
            case NULL:
            case JAVA_OBJECT:
            case OTHER:
            // The type name is lowercased and matched as a substring, and a null name counts as
            // empty. For example, "uuid" gives BYTES, "jsonb" gives JSON, and anything else gives
            // STRING.
            default://Unknown but lets try to figure from the type name

                String lowerTypeName = Strings.nullToEmpty(typeName).toLowerCase();
                if (lowerTypeName.contains("uuid")) {
                    return ValueType.BYTES;
                }
                if (lowerTypeName.contains("json")) {
                    return ValueType.JSON;
                }
                if (lowerTypeName.contains("xml")) {
                }
                return ValueType.STRING;
        }
    }

    /**
     * Integral only when precision is exactly 0. A BigDecimal value can still demote it to DECIMAL
     * if it has a real fractional part; with no value, precision 0 gives INT64.
     */
    private static ValueType mapNumericType(Integer precision, Object value) {
        boolean integral = (precision != null && precision == 0);

        if (value instanceof BigDecimal) {
            BigDecimal casted = (BigDecimal) value;
            // Stripping zeros first means 12.00 has scale 0 and stays integral, 1200 becomes
            // 1.2E+3 with scale -2 and stays integral, and 12.5 has scale 1 and gives DECIMAL.
            int scale = casted.stripTrailingZeros().scale();
            integral = integral && (scale <= 0);
        }

        if (integral) {
            return ValueType.INT64;
        } else {
            return ValueType.DECIMAL;
        }
    }

}
