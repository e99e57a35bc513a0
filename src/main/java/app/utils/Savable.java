package app.utils;

/**
 * An editor whose content is saved as a task.
 */
public interface Savable {

    /** True while a save is in progress. */
    boolean isSaving();

    /** The content was edited: mark the editor unsaved and update what shows it. */
    void refresh();
}
