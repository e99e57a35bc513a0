/*
 * Names the two purposes the field dialog serves, each carrying its shell title. ADD_CHILD also
 * hides REMOVE and shows the placement checkbox.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.dialogs;

/**
 * What the field dialog of data masking is opened for.
 */
public enum ActionType {
    /** A new field below the selected one (or the document). */
    ADD_CHILD("Add child field"),
    /** Changing an existing field. */
    EDIT("Edit field");

    private final String title;

    ActionType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
