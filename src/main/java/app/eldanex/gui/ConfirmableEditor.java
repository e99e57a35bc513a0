package app.eldanex.gui;

/**
 * An editor that asks before its content is replaced.
 */
public interface ConfirmableEditor {

    /** Asks whether the content may be replaced; true when the user cancelled. */
    boolean confirmSaveCancelled();
}
