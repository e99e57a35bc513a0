/*
 * Formats an Instant with one shared MEDIUM-style formatter whose locale and system zone are fixed
 * when the class loads. The zone is required, because an Instant alone carries no calendar fields.
 */
package t3.utils.time;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

/**
 * Formats points in time for display, in the local time zone and the user's locale.
 */
public final class DateFormatter {

    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault());

    private DateFormatter() {
    }

    /** The date and time, or "" for null. */
    public static String format(Instant instant) {
        return instant == null ? "" : FORMAT.format(instant);
    }
}
