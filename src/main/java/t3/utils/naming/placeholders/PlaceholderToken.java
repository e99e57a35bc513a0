/*
 * Lists the three file name placeholders, each holding the literal text that marks it in a name.
 */
package t3.utils.naming.placeholders;

/**
 * Placeholders that file names of exports may hold; they stand for the time the export runs.
 */
public enum PlaceholderToken {
    DATE("${date}"),
    TIME("${time}"),
    DATETIME("${datetime}");

    /**
     * The exact text to match in a name, including the dollar sign and the braces.
     */
    private final String key;

    PlaceholderToken(String key) {
        this.key = key;
    }

    /** The text written in a file name, e.g. {@code ${date}}. */
    public String getKey() {
        return key;
    }
}
