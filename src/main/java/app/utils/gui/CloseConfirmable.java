package app.utils.gui;

/**
 * A tab that may refuse to close, e.g. while it holds unsaved changes.
 */
public interface CloseConfirmable {

    /**
     * @param ignoreChanges true to close without asking about unsaved changes
     * @return false when the tab stays open
     */
    boolean canClose(boolean ignoreChanges);
}
