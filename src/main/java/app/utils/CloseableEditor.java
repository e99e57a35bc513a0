package app.utils;

/**
 * An editor tab that decides itself whether it may close.
 */
public interface CloseableEditor {

    /**
     * @param closing true when the close is already confirmed and unsaved changes are dropped
     * @return false when the user chose to keep the tab open
     */
    boolean confirmClose(boolean closing);
}
