/*
 * Picks between two MEDIUM-style formatters by comparing the instant's local date with today's
 * date in the system zone.
 */
package t3.utils.time;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

/** Formats points in time for tooltips: the time of day for today, date and time otherwise. */
public final class TimeFormat {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM);
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM);

    private TimeFormat() {
    }

    public static String format(Instant instant) {
        if (instant == null) {
            return "";
        }
        ZonedDateTime local = instant.atZone(ZoneId.systemDefault());
        // Both formatters read their fields from the zoned value, so neither needs a zone of its
        // own. An instant from earlier today shows only the time; one from yesterday shows the
        // date too.
        return local.toLocalDate().equals(LocalDate.now()) ? TIME.format(local) : DATE_TIME.format(local);
    }
}
