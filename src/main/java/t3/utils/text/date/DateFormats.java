/*
 * Each constant builds its formatter once, binding the system time zone current when the enum
 * loads, and format routes any supported value to it.
 */
package t3.utils.text.date;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * Date formats of the user interface, in the local time zone.
 */
public enum DateFormats {
    /** e.g. 2024-03-01 14:05:09 */
    DATE_TIME("yyyy-MM-dd HH:mm:ss"),
    /** e.g. 2024-03-01 14:05:09.123 */
    DATE_TIME_MILLIS("yyyy-MM-dd HH:mm:ss.SSS"),
    DATE("yyyy-MM-dd");

    private final DateTimeFormatter formatter;

    DateFormats(String pattern) {
        // The zone lets an Instant, which has no calendar fields of its own, be formatted; without
        // it, formatting an Instant throws.
        this.formatter = DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault());
    }

    /** Formats a Date, an Instant or another temporal; null gives "", anything else its text. */
    public String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date date) {
            return formatter.format(date.toInstant());
        }
        if (value instanceof Instant || value instanceof TemporalAccessor) {
            // A temporal lacking a field the pattern needs throws; for example, a LocalDate under
            // DATE_TIME has no hour.
            return formatter.format((TemporalAccessor) value);
        }
        return String.valueOf(value);
    }
}
