/*
 * Holds one offered update as an immutable record and orders version strings part by part.
 */
package t3.utils.online.updates;

/**
 * An update the update server offers: its version, whether it is mandatory, and where to read its
 * release notes and download its installer.
 */
public record UpdateInfo(String version, boolean mandatory, String releaseNotesUrl, String downloadUrl, String fileName) {

    /**
     * Compares dotted numeric versions ("2025.1.0" &lt; "2025.10"); parts that are not numbers
     * count as 0.
     */
    public static int compareVersions(String a, String b) {
        // Splits on dots and hyphens; a null version has no parts and so compares equal to "0".
        String[] left = a == null ? new String[0] : a.split("[.\\-]");
        String[] right = b == null ? new String[0] : b.split("[.\\-]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            // Missing parts count as 0, so "2025.1" equals "2025.1.0"; example "2025.1.0" against
            // "2025.10": 2025 ties, then 1 against 10 gives a negative result.
            int x = i < left.length ? number(left[i]) : 0;
            int y = i < right.length ? number(right[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int number(String part) {
        try {
            // Non-numbers such as "rc1" and values beyond the int range fail to parse and count as
            // 0, so "2025.1-rc1" ties with "2025.1".
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
