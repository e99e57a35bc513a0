/*
 * Compares a value of each supported kind with one expected object. Strings, booleans, dates and
 * numbers use equals on the given value, so a type mismatch gives false. Byte and binary arrays
 * compare by content.
 */
package t3.veltavio.tosql;

import java.util.Arrays;
import java.util.Date;

class ValueEqualityChecker implements ValueComparator {
    
    final Object expected;
    final SqlValue owner;
    
    ValueEqualityChecker(SqlValue owner, Object expected) {
        this.owner = owner;
        this.expected = expected;
    }

    @Override
    public Boolean matchesString(String value) {
        // The given value is the receiver, so a null value throws, while a null expected gives
        // false.
        return value.equals(expected);
    }
    @Override
    public Boolean matchesBoolean(Boolean value) {
        return value.equals(expected);
    }
    @Override
    public Boolean matchesBytes(byte[] value) {
        // The cast throws when expected is not a byte array.
        return Arrays.equals(value, (byte[]) expected);
    }
    @Override
    public Boolean matchesBinary(byte[] value) {
        return matchesBytes(value);

    }
    @Override
    public Boolean matchesDate(Date value) {
        return value.equals(expected);

    }
    @Override
    public Boolean matchesDouble(Double value) {
        return value.equals(expected);
    }
    @Override
    public Boolean matchesInteger(Integer value) {
        // Boxed types must match exactly: Integer 5 against an expected Long 5 gives false.
        return value.equals(expected);
    }
    @Override
    public Boolean matchesText(String value) {
        return value.equals(expected);
    }
    @Override
    public Boolean matchesLong(Long value) {
        return value.equals(expected);
    }


}
