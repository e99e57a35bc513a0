/*
 * Names the three document selections for the schema scan; toString returns the label, e.g. "Last
 * documents" for LAST.
 */
package t3.utils.settings;

/**
 * Which documents the preliminary schema scan of a document set reads.
 */
public enum SchemaScanOrder {
    FIRST("First documents"),
    LAST("Last documents"),
    RANDOM("Random documents");

    private final String label;

    SchemaScanOrder(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
