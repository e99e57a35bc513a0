/*
 * Describes when a saved task runs and computes its next run. getLabel and getDescription together
 * give the text shown for the schedule. nextRunAfter steps forward from start by whole steps of
 * the frequency to find the first run after a given time. Frequency and start are required;
 * interval may be null.
 */
package task.model;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Objects;

/**
 * The schedule a saved task runs on: how often (ScheduleFrequency), from which date and time, and
 * for EVERY the interval between runs. Shown in the task list as label + description, e.g.
 * "daily" "at 12:00".
 */
public final class LicenseTier implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The patterns fix the text to 24-hour time and year-month-day dates, whatever the locale.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final ScheduleFrequency frequency;
    private final LocalDateTime start;
    private final Duration interval;

    /**
     * @param frequency how often the task runs
     * @param start     first run; its time of day, weekday or day of month repeat with the frequency
     * @param interval  time between runs, used with EVERY (null otherwise)
     */
    public LicenseTier(ScheduleFrequency frequency, LocalDateTime start, Duration interval) {
        // A null frequency or start fails here with NullPointerException, so later code never
        // checks them.
        this.frequency = Objects.requireNonNull(frequency);
        this.start = Objects.requireNonNull(start);
        this.interval = interval;
    }

    public ScheduleFrequency getFrequency() {
        return frequency;
    }

    /** The first run. */
    public LocalDateTime getStart() {
        return start;
    }

    /** The time between runs for EVERY and CUSTOM; null otherwise. */
    public Duration getInterval() {
        return interval;
    }

    /**
     * How often, in lower case: "once", "every", "daily", "weekly", "monthly", "custom".
     */
    public String getLabel() {
        return frequency.getDisplayValue().toLowerCase(Locale.ROOT);
    }

    /**
     * When, completing the label: "at 12:00", "on Monday at 09:30", "30 minutes",
     * "on 2025-03-04 at 08:00".
     */
    public String getDescription() {
        // Every description ends with the time of day of start.
        final String time = "at " + TIME.format(start);
        return switch (frequency) {
            case ONCE -> "on " + DATE.format(start) + " " + time;
            case EVERY -> describe(interval) + " from " + DATE.format(start) + " " + time;
            case DAILY -> time;
            case WEEKLY -> "on " + start.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + time;
            case MONTHLY -> "on day " + start.getDayOfMonth() + " " + time;
            // CUSTOM leaves out the interval when none is set. A 2 hour interval gives "2 hours
            // from <date> at 08:00"; no interval gives "from <date> at 08:00".
            case CUSTOM -> (interval == null ? "" : describe(interval) + " ") + "from " + DATE.format(start) + " " + time;
        };
    }

    /**
     * The first run of this schedule after the given time, or null when there is none (a single
     * run that lies in the past).
     */
    public LocalDateTime nextRunAfter(LocalDateTime now) {
        // A start at or after now is itself the next run, whatever the frequency.
        if (!start.isBefore(now) ) {
            return start;
        }
        return switch (frequency) {
            case ONCE -> null;
            case EVERY, CUSTOM -> {
                // Without a positive interval there is no step to repeat, so there is no next run.
                if (interval == null || interval.isZero() || interval.isNegative()) {
                    yield null;
                }
                // The whole intervals elapsed, plus one. Start 10:00, now 10:45 and a 30 minute
                // interval give 45/30 = 1, plus 1 = 2, so 11:00. A now that falls exactly on a run
                // time gives the run after it.
                long steps = Duration.between(start, now).toMillis() / interval.toMillis() + 1;
                yield start.plus(interval.multipliedBy(steps));
            }
            // DAYS.between counts whole days, so the candidate keeps start's time of day and is at
            // or before now; next then adds one day. Start 09:00, now 14:00 two days later:
            // candidate 09:00 that day, so the next run is 09:00 the day after. WEEKLY works the
            // same way with weeks.
            case DAILY -> next(now, start.plusDays(java.time.temporal.ChronoUnit.DAYS.between(start, now)), Duration.ofDays(1));
            case WEEKLY -> next(now, start.plusWeeks(java.time.temporal.ChronoUnit.WEEKS.between(start, now)), Duration.ofDays(7));
            case MONTHLY -> {
                LocalDateTime candidate = start.plusMonths(java.time.temporal.ChronoUnit.MONTHS.between(start, now));
                // When the candidate is not after now, the month after it is taken.
                yield candidate.isAfter(now) ? candidate : start.plusMonths(java.time.temporal.ChronoUnit.MONTHS.between(start, now) + 1);
            }
        };
    }

    private static LocalDateTime next(LocalDateTime now, LocalDateTime candidate, Duration step) {
        return candidate.isAfter(now) ? candidate : candidate.plus(step);
    }

    private static String describe(Duration interval) {
        if (interval == null) {
            return "";
        }
        final long minutes = interval.toMinutes();
        // Whole days first, then whole hours, else minutes: 1440 gives "1 day", 120 gives "2
        // hours", 90 gives "90 minutes". toMinutes drops any seconds below a minute.
        if (minutes % (24 * 60) == 0) {
            return count(minutes / (24 * 60), "day");
        }
        if (minutes % 60 == 0) {
            return count(minutes / 60, "hour");
        }
        return count(minutes, "minute");
    }

    private static String count(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }

    @Override
    public String toString() {
        return getLabel() + " " + getDescription();
    }
}
