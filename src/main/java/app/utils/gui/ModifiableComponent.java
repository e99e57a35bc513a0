/*
 * Declares three callbacks a component answers about its edited content: the change notice,
 * whether it can cancel, and unsaved state.
 */
package app.utils.gui;

/**
 * A component whose content the user edits.
 */
public interface ModifiableComponent {

    /** The content was edited. */
    void onChanged();

    /** Whether a running operation of the component can be cancelled. */
    boolean isCancelable();

    boolean hasUnsavedChanges();
}
