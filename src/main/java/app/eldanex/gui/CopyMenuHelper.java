/*
 * Enum of four selector modes, each fixed at construction with the link text that getActionText
 * returns, e.g. CHANGE_TARGET gives Change target...
 */
package app.eldanex.gui;

/**
 * The modes of a source or target selector: nothing chosen yet (select) or something chosen that
 * can be replaced (change). Each mode carries the text of the selector's action link.
 */
public enum CopyMenuHelper {
    SELECT_SOURCE("Select source..."),
    CHANGE_SOURCE("Change source..."),
    SELECT_TARGET("Select target..."),
    CHANGE_TARGET("Change target...");

    /**
     * Set once per constant and never changed.
     */
    private final String actionText;

    CopyMenuHelper(String actionText) {
        this.actionText = actionText;
    }

    /**
     * The text of the selector's action link in this mode.
     */
    public String getActionText() {
        return actionText;
    }
}
