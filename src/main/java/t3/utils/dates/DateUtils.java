/*
 * Null-tolerant ordering for Instant values, usable as a comparator where times may be unknown.
 */
package t3.utils.dates;

import java.time.Instant;

/**
 * Helpers for points in time.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** Compares two times; an unknown (null) time comes before any known one. */
    public static int compare(Instant left, Instant right) {
        // This also covers the case where both are null, which compare as equal.
        if (left == right) {
            return 0;
        }
        if (left == null) {
            return -1;
        }
        if (right == null) {
            return 1;
        }
        return left.compareTo(right);
    }
}
