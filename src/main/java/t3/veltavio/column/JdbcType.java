/*
 * Names JDBC type codes, both standard and driver-specific ones, and resolves an integer code to a
 * constant. Each constant carries one or more codes, and the static block indexes them all into
 * lookup when the class is initialized. Codes not listed resolve to OTHER with a logged warning.
 */
package t3.veltavio.column;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.pmw.tinylog.Logger;

public enum JdbcType {

    //Some types are known under more than one JDBC code, depending on the driver.
    INTERVAL_YEAR_TO_MONTH(-103),
    INTERVAL_DAY_TO_SECOND(-104),
    TIMESTAMP_WITH_LOCAL_TIMEZONE(-102),
    BINARY_DOUBLE(101),
    BINARY_FLOAT(100),
    BFILE(-13),
    BIGINT(-5),
    INTEGER(4),
    TINYINT(-6),
    SMALLINT(5),
    DOUBLE(8),
    DECIMAL(3),
    FLOAT(6),
    NUMERIC(2),
    REAL(7),
    CHAR(1),
    NCHAR(-15),
    NVARCHAR(-9),
    VARCHAR(12),
    LONGNVARCHAR(-16),
    LONGVARCHAR(-1),
    CLOB(2005),
    NCLOB(2011),
    ROWID(-8),
    SQLXML(2009),
    STRUCT(2002),
    ARRAY(2003),
    DATE(91),
    TIME(92),
    TIME_WITH_TIMEZONE(2013),
    TIMESTAMP(93),
    TIMESTAMP_WITH_TIMEZONE(2014, -101),
    BOOLEAN(16),
    BIT(-7),
    BINARY(-2),
    BLOB(2004),
    VARBINARY(-3),
    LONGVARBINARY(-4),
    REF(2006),
    REF_CURSOR(2012, -10),
    NULL(0),
    DATALINK(70),
    JAVA_OBJECT(2000),
    OTHER(1111, 2007);
    /**
     * Maps each Integer code to its constant. No two constants share a code, so nothing gets
     * overwritten. It is declared before the static block so it exists before being filled.
     */
    private static final Map lookup = new HashMap();

    static {
        Stream.of(values()).forEach(type -> IntStream.of(type.typesCodes).forEach(i -> lookup.put(i, type)));
    }

    private final int[] typesCodes;

    JdbcType(int... typesCodes) {
        this.typesCodes = typesCodes;
    }

    /**
     * For example, both 2014 and -101 give TIMESTAMP_WITH_TIMEZONE, while an unlisted code such as
     * 9999 gives OTHER.
     */
    public static JdbcType byCode(int code) {
        JdbcType jdbcType = (JdbcType) lookup.get(code);
        if (jdbcType == null) {
            jdbcType = OTHER;
            Logger.warn("Code {0} not found. Return {1}", code, jdbcType);
        }
        return jdbcType;
    }

}
