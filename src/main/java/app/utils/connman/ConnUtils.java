/*
 * Static helper class with a blank check; the private constructor prevents instances.
 */
package app.utils.connman;

/**
 * Small checks on connection values.
 */
public final class ConnUtils {

    private ConnUtils() {
    }

    /** True for null and for values whose text is empty or white space only. */
    public static boolean isBlank(Object value) {
        // Uses toString, so any object whose text is "  " counts as blank.
        return value == null || value.toString().isBlank();
    }
}
