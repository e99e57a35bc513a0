package t3.utils.bson.compare;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.Decimal128;

import app.evnorio.DiffRowBase;

/**
 * Compares BSON values and documents the way a data comparison's options say: numbers by value whatever their BSON
 * type, floats within a tolerance, null the same as a missing field.
 */
public final class DocumentComparator {

    private DocumentComparator() {
    }

    /** True when the two documents hold equal fields (field order does not matter). */
    public static boolean documentsEqual(Document a, Document b, DiffRowBase options) {
        return mapsEqual(a, b, options);
    }

    /** True when the two BSON values are equal under the options; options may be null for strict equality. */
    public static boolean valuesEqual(Object a, Object b, DiffRowBase options) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Map && b instanceof Map) {
            return mapsEqual((Map<?, ?>) a, (Map<?, ?>) b, options);
        }
        if (a instanceof List && b instanceof List) {
            List<?> la = (List<?>) a;
            List<?> lb = (List<?>) b;
            if (la.size() != lb.size()) {
                return false;
            }
            for (int i = 0; i < la.size(); i++) {
                if (!valuesEqual(la.get(i), lb.get(i), options)) {
                    return false;
                }
            }
            return true;
        }
        if (isNumber(a) && isNumber(b)) {
            return numbersEqual(a, b, options);
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        if (a instanceof Pattern && b instanceof Pattern) {
            Pattern pa = (Pattern) a;
            Pattern pb = (Pattern) b;
            return pa.flags() == pb.flags() && pa.pattern().equals(pb.pattern());
        }
        return Objects.equals(a, b);
    }

    private static boolean mapsEqual(Map<?, ?> a, Map<?, ?> b, DiffRowBase options) {
        if (a == null || b == null) {
            return a == b;
        }
        boolean nullAsMissing = options != null && options.treatNullAsMissing();
        Set<Object> keys = new HashSet<>(a.keySet());
        keys.addAll(b.keySet());
        for (Object key : keys) {
            boolean inA = a.containsKey(key) && !(nullAsMissing && a.get(key) == null);
            boolean inB = b.containsKey(key) && !(nullAsMissing && b.get(key) == null);
            if (inA != inB) {
                return false;
            }
            if (inA && !valuesEqual(a.get(key), b.get(key), options)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNumber(Object value) {
        return value instanceof Number || value instanceof Decimal128;
    }

    private static boolean numbersEqual(Object a, Object b, DiffRowBase options) {
        boolean sameType = a.getClass() == b.getClass();
        if (!sameType && (options == null || !options.treatNumbersEqually())) {
            return false;
        }
        BigDecimal da = toDecimal(a);
        BigDecimal db = toDecimal(b);
        if (da == null || db == null) {
            return Objects.equals(a, b);
        }
        boolean floating = a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float;
        if (floating && options != null && options.compareFloatsWithTolerance() && !Double.isNaN(options.floatTolerance())) {
            return da.subtract(db).abs().compareTo(BigDecimal.valueOf(options.floatTolerance())) <= 0;
        }
        return da.compareTo(db) == 0;
    }

    private static BigDecimal toDecimal(Object value) {
        try {
            if (value instanceof Decimal128) {
                return ((Decimal128) value).bigDecimalValue();
            }
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            if (value instanceof Double || value instanceof Float) {
                double d = ((Number) value).doubleValue();
                return Double.isFinite(d) ? BigDecimal.valueOf(d) : null;
            }
            return BigDecimal.valueOf(((Number) value).longValue());
        } catch (ArithmeticException e) {
            return null;
        }
    }
}
