/*
 * Kinds of operation with display labels; the constant name is what Operation.toMap stores and
 * restore parses.
 */
package t3.eldanex.gui.transform;

public enum OperationType {

    ADD("Add"),
    CHANGE_TYPE("Change type"),
    INSERT_RELATIONSHIP("Insert relationship"),
    EXTRACT_ARRAY("Extract array"),
    UNWIND("Unwind");

    public final String description;

    OperationType(String description) {
        this.description = description;
    }

}
