/*
 * Lists the periods offered in the duration combo, each with its label and length. The combo texts
 * come from getDurationDescriptions in declaration order, and getDurationFilter maps a chosen text
 * back to its constant, which ProfilerQueries turns into a cutoff timestamp.
 */
package t3.eldanex.gui.profiler.model;

import java.time.Duration;
import java.util.Arrays;

/**
 * The periods the profiler's results can cover ("Results for last:"), newest entries first.
 */
public enum DurationFilters {
    LAST_HOUR("1 hour", Duration.ofHours(1)),
    LAST_12_HOURS("12 hours", Duration.ofHours(12)),
    LAST_24_HOURS("24 hours", Duration.ofHours(24)),
    LAST_7_DAYS("7 days", Duration.ofDays(7)),
    LAST_30_DAYS("30 days", Duration.ofDays(30));

    private final String message;
    private final Duration duration;

    DurationFilters(String message, Duration duration) {
        this.message = message;
        this.duration = duration;
    }

    /** The period in words, e.g. "24 hours". */
    public String getMessage() {
        return message;
    }

    public Duration getDuration() {
        return duration;
    }

    /** The texts of the duration combo, in order. */
    public static String[] getDurationDescriptions() {
        return Arrays.stream(values()).map(DurationFilters::getMessage).toArray(String[]::new);
    }

    /** The filter with the given text; an unknown text gives the default, 24 hours. */
    public static DurationFilters getDurationFilter(String description) {
        for (DurationFilters filter : values()) {
            // Matching is on the exact label; a null or changed text falls back to LAST_24_HOURS.
            if (filter.message.equals(description)) {
                return filter;
            }
        }
        return LAST_24_HOURS;
    }
}
