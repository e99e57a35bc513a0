/*
 * Turns the two profiler permissions, reading its data and turning it on or off, into one of four
 * byte codes and back into a readable name. Callers get a code from of and test it with the
 * is-methods or nameOf.
 */
package t3.eldanex.gui.profiler.query;

/**
 * What the user may do with the database profiler, as a state code: read its data and turn it on or
 * off, only read, only turn it on or off, or neither.
 */
public final class ProfilerState {

    /**
     * The codes run from 0 to 3, so a state fits in a byte and the four constants cover every case
     * that of can return.
     */
    public static final byte FULL_ACCESS = 0;
    public static final byte READ_ONLY = 1;
    public static final byte PARTIAL_PERMISSION = 2;
    public static final byte NO_PERMISSION = 3;

    private ProfilerState() {
    }

    /** The state for the two permissions. */
    public static byte of(boolean canRead, boolean canConfigure) {
        if (canRead) {
            return canConfigure ? FULL_ACCESS : READ_ONLY;
        }
        return canConfigure ? PARTIAL_PERMISSION : NO_PERMISSION;
    }

    public static boolean isFullAccess(byte state) {
        return state == FULL_ACCESS;
    }

    public static boolean isReadOnly(byte state) {
        return state == READ_ONLY;
    }

    /** May turn the profiler on or off but not read its data. */
    public static boolean isPartialPermission(byte state) {
        return state == PARTIAL_PERMISSION;
    }

    public static boolean isNoPermission(byte state) {
        return state == NO_PERMISSION;
    }

    /**
     * Gives the name for logs or keys; any byte outside 0 to 3 falls to "unknown" rather than
     * failing.
     */
    public static String nameOf(byte state) {
        return switch (state) {
            case FULL_ACCESS -> "fullAccess";
            case READ_ONLY -> "readOnly";
            case PARTIAL_PERMISSION -> "partialPermission";
            case NO_PERMISSION -> "noPermission";
            default -> "unknown";
        };
    }
}
