/*
 * Returns Instant.now() through one static method, so every caller reads the same clock.
 */
package t3.utils.time;

import java.time.Instant;

/**
 * The current time, as the licence and trial code reads it (always the system clock).
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    public static Instant now() {
        return Instant.now();
    }
}
