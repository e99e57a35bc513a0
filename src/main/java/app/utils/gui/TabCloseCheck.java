/*
 * The only method defaults to true, so implementing the interface alone changes nothing until
 * canClose is overridden.
 */
package app.utils.gui;

/**
 * A tab's content that is asked before its tab closes.
 */
public interface TabCloseCheck {
    /**
     * Whether the tab may close now; with bypassConfirmation the user is not asked about unsaved
     * changes. Contents that keep nothing unsaved may always close.
     */
    default boolean canClose(boolean bypassConfirmation) {
        return true;
    }
}
