/*
 * Lists the kinds of recorded tab, each with its display label, of which only collection history
 * exists; TabRecorder puts the label into tooltips and log lines.
 */
package app.utils;

/**
 * The kinds of tabs recorded among the recently opened ones, with the label they are shown with.
 */
public enum RecordType {
    COLLECTION_HISTORY("Collection History");

    private final String label;

    RecordType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
