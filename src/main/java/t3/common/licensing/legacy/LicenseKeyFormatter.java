/*
 * Normalises pasted licence key text. Line endings are unified, lines trimmed and blank lines
 * removed, and any text outside the outermost "---" lines is cut away.
 */
package t3.common.licensing.legacy;

/**
 * Tidies a pasted licence key: line endings made uniform, each line trimmed, blank lines and
 * surrounding text dropped, so that keys copied from e-mails and web pages read the same.
 */
public final class LicenseKeyFormatter {

    /**
     * Matches any trimmed line that starts with three dashes, so it finds the opening and the
     * closing marker lines alike.
     */
    static final String BEGIN_MARKER = "---";

    private LicenseKeyFormatter() {
    }

    /**
     * The key text with trimmed lines, no blank lines, and nothing before the first or after the
     * last "---" marker line when the key has markers.
     */
    public static String clean(String key) {
        // Null gives an empty string rather than an exception.
        if (key == null) {
            return "";
        }
        // CRLF is replaced before a lone CR, so a Windows line break becomes one newline.
        String[] lines = key.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        int first = -1;
        int last = -1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().startsWith(BEGIN_MARKER)) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        // Markers apply only when at least two marker lines exist; with one or none the whole text
        // is kept. Example: "Hi", "--- BEGIN", "abc ", "", "--- END", "Bye" give first 1, last 4
        // and the result "--- BEGIN\nabc\n--- END".
        int from = first >= 0 && last > first ? first : 0;
        int to = first >= 0 && last > first ? last : lines.length - 1;
        StringBuilder cleaned = new StringBuilder();
        for (int i = from; i <= to; i++) {
            String line = lines[i].trim();
            if (!line.isEmpty()) {
                if (cleaned.length() > 0) {
                    cleaned.append('\n');
                }
                cleaned.append(line);
            }
        }
        return cleaned.toString();
    }
}
