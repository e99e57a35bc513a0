/*
 * Enum pairing each object kind with a fixed label; COLLECTION's label is empty, so a collection
 * tab title adds nothing after the name.
 */
package app.eldanex.gui;

/**
 * The kind of database object a tab shows, with the word its tab title adds after the name.
 */
public enum ObjectKind {
    COLLECTION(""),
    VIEW("view"),
    BUCKET("GridFS bucket");

    private final String label;

    ObjectKind(String label) {
        this.label = label;
    }

    /** The word shown after the object's name, empty for a plain collection. */
    public String getLabel() {
        return label;
    }
}
