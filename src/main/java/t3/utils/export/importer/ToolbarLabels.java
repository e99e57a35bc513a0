/*
 * Static helper that builds header titles by prefixing the source kind; it holds no state and
 * cannot be instantiated.
 */
package t3.utils.export.importer;

/**
 * Titles of the import task headers, by the kind of source.
 */
public final class ToolbarLabels {

    private ToolbarLabels() {
    }

    /** E.g. "SQL" gives "Import from SQL". */
    public static String forSource(String source) {
        return "Import from " + source;
    }
}
