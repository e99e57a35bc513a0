/*
 * Builds import tab titles by prefixing the source kind with a fixed text.
 */
package t3.utils.export.importer;

/**
 * Titles of the import tabs, by the kind of source.
 */
final class ImportLabels {

    private ImportLabels() {
    }

    /** E.g. "Collection" gives "Import from Collection". */
    static String get(String source) {
        return "Import from " + source;
    }
}
