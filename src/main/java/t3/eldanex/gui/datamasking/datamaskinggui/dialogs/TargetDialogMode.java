/*
 * Names what the target dialog is opened to pick. Each constant's title becomes the dialog's shell
 * text and the heading of its error message.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.dialogs;

/**
 * What the target dialog of data masking picks.
 */
public enum TargetDialogMode {
    /** The collection the masked documents are written to. */
    TARGET("Target collection"),
    /** The collection the documents are read from. */
    SOURCE("Source collection");

    private final String title;

    TargetDialogMode(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
