/*
 * One typed question per column kind, answered as a boxed Boolean; SqlValue.matches counts a null
 * answer as no match and compares DECIMAL itself, since no method here covers it.
 */
package t3.veltavio.tosql;

import java.util.Date;

/**
 * Compares a value, read as the Java type of its SQL type, with something; one method per type.
 */
interface ValueComparator {

    Boolean matchesString(String value);

    Boolean matchesBoolean(Boolean value);

    Boolean matchesBytes(byte[] value);

    Boolean matchesBinary(byte[] value);

    Boolean matchesDate(Date value);

    Boolean matchesDouble(Double value);

    Boolean matchesInteger(Integer value);

    Boolean matchesText(String value);

    Boolean matchesLong(Long value);
}
