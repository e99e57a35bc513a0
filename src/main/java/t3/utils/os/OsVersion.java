/*
 * Maps a dotted macOS version string to a named release: parse extracts the major and minor
 * numbers, then ofMacVersion scans the constants in declaration order.
 */
package t3.utils.os;

/**
 * The macOS release the program runs on, read from the "os.version" system property; UNKNOWN on
 * other systems and on releases not listed here.
 */
public enum OsVersion {
    CATALINA(10, 15),
    BIGSUR(11, -1),
    MONTEREY(12, -1),
    VENTURA(13, -1),
    SONOMA(14, -1),
    SEQUOIA(15, -1),
    UNKNOWN(-1, -1);

    private final int major;
    /** Minor version that identifies the release, or -1 when the major version alone does. */
    private final int minor;

    OsVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Matches a macOS version string such as "10.15.7" or "14.2"; Big Sur may also report
     * itself as "10.16".
     */
    public static OsVersion ofMacVersion(String version) {
        final int[] parts = parse(version);
        // Checked before the loop, because no constant lists 10.16.
        if (parts[0] == 10 && parts[1] == 16) {
            return BIGSUR;
        }
        for (OsVersion v : values()) {
            // For example, "14.2" parses to [14, 2] and matches SONOMA because its minor is -1,
            // while "10.14" matches nothing and yields UNKNOWN.
            if (v.major == parts[0] && (v.minor < 0 || v.minor == parts[1]) && v != UNKNOWN) {
                return v;
            }
        }
        return UNKNOWN;
    }

    /**
     * Major and minor number of a dotted version string; a missing or non-numeric part is -1.
     */
    public static int[] parse(String version) {
        final int[] result = {-1, -1};
        if (version == null) {
            return result;
        }
        // Splits on literal dots, and only the first two pieces are read.
        final String[] split = version.trim().split("\\.");
        for (int i = 0; i < 2 && i < split.length; i++) {
            try {
                // Cuts each piece at its first non-digit, so "15b" reads as 15; a piece that does
                // not start with a digit becomes empty, fails to parse and stays -1.
                result[i] = Integer.parseInt(split[i].replaceAll("[^0-9].*$", ""));
            } catch (NumberFormatException e) {
                result[i] = -1;
            }
        }
        return result;
    }
}
