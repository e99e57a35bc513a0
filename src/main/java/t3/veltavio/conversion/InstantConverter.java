/*
 * Turns a cell's value into an Instant by testing its Java type, most specific first, and falls
 * back to parsing the cell's text. Values that carry an instant or offset keep it. Local values,
 * meaning SQL date, time and timestamp and the java.time local types, are placed in the
 * converter's zone.
 */
package t3.veltavio.conversion;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Optional;

import t3.veltavio.column.CellValue;

/**
 * Reads the point in time of a SQL cell (date, time, timestamp, or their text), taking values
 * without a zone to be in the given zone.
 */
public final class InstantConverter {

    /** Values without a zone are taken as UTC. */
    public static final InstantConverter UTC = new InstantConverter(ZoneId.of("UTC"));

    /**
     * Zone for values without one; with UTC, a timestamp of 12:00 becomes 12:00Z whatever the
     * JVM's default zone is.
     */
    private final ZoneId zone;

    public InstantConverter(ZoneId zone) {
        this.zone = zone;
    }

    /** The instant of the cell; empty for NULL or a value that is no point in time. */
    public Optional<Instant> toInstant(CellValue cell) {
        if (cell == null || cell.getNullFlag() || cell.getValue() == null) {
            return Optional.empty();
        }
        Object value = cell.getValue();
        // The java.sql types extend java.util.Date, so they must be tested before it; going
        // through the local date-time puts the wall-clock value in this zone rather than in the
        // JVM's default one.
        if (value instanceof Timestamp timestamp) {
            return Optional.of(timestamp.toLocalDateTime().atZone(zone).toInstant());
        }
        if (value instanceof java.sql.Date date) {
            return Optional.of(date.toLocalDate().atStartOfDay(zone).toInstant());
        }
        if (value instanceof Time time) {
            // A bare time is placed on the epoch day, so 10:30 in UTC becomes 37,800,000 ms after
            // the epoch.
            return Optional.of(time.toLocalTime().atDate(LocalDate.EPOCH).atZone(zone).toInstant());
        }
        if (value instanceof Date date) {
            return Optional.of(date.toInstant());
        }
        if (value instanceof Instant instant) {
            return Optional.of(instant);
        }
        if (value instanceof OffsetDateTime offset) {
            return Optional.of(offset.toInstant());
        }
        if (value instanceof ZonedDateTime zoned) {
            return Optional.of(zoned.toInstant());
        }
        if (value instanceof LocalDateTime local) {
            return Optional.of(local.atZone(zone).toInstant());
        }
        if (value instanceof LocalDate local) {
            return Optional.of(local.atStartOfDay(zone).toInstant());
        }
        if (value instanceof LocalTime local) {
            return Optional.of(local.atDate(LocalDate.EPOCH).atZone(zone).toInstant());
        }
        if (value instanceof Number number) {
            // Numbers are taken as milliseconds since the epoch, so 1500 becomes 1.5 seconds after
            // it; longValue drops any fraction.
            return Optional.of(Instant.ofEpochMilli(number.longValue()));
        }
        return parse(cell.asString());
    }

    private Optional<Instant> parse(String text) {
        if (text == null || text.isBlank()) {
            return Optional.empty();
        }
        // Formats are tried in turn and the first that parses wins: with an offset, then local
        // date and time, then a date alone; anything else gives empty.
        String trimmed = text.trim();
        try {
            return Optional.of(OffsetDateTime.parse(trimmed).toInstant());
        } catch (DateTimeParseException e) {
            // no zone given
        }
        try {
            // The space is replaced by T so SQL-style text with a space between date and time
            // parses as ISO.
            return Optional.of(LocalDateTime.parse(trimmed.replace(' ', 'T')).atZone(zone).toInstant());
        } catch (DateTimeParseException e) {
            // not a date and time
        }
        try {
            return Optional.of(LocalDate.parse(trimmed).atStartOfDay(zone).toInstant());
        } catch (DateTimeParseException e) {
            return Optional.empty();
        }
    }
}
