/*
 * Gives task editors default load, save and save-as actions that forward to their
 * TaskEditorSupport and do nothing when it is null. The unsaved-work check runs through a chain of
 * defaults that ends in onSettingsChanged, so an implementor can override any step of the chain
 * under its own name.
 */
package app.utils;

import t3.tasks.editor.TaskEditorSupport;

/**
 * A tab that edits a task (import, export, compare...): the main menu's Load task, Save task and
 * Save task as act on it, and it hears about changes of the masking units it shows.
 */
public interface TaskEditor extends DataListener {

    /**
     * The Run/Save support of the editor; null when the editor saves in its own way.
     */
    default TaskEditorSupport getTaskSupport() {
        return null;
    }

    default void loadTask() {
        TaskEditorSupport support = getTaskSupport();
        if (support != null) {
            support.load();
        }
    }

    default void saveTask() {
        TaskEditorSupport support = getTaskSupport();
        if (support != null) {
            support.save();
        }
    }

    default void saveTaskAs() {
        TaskEditorSupport support = getTaskSupport();
        if (support != null) {
            support.saveAs();
        }
    }

    /**
     * Adds this editor to the summary of unsaved work when it has unsaved changes. Implementors
     * override the method under the name they use; each default hands on to the next.
     */
    default void checkUnsavedChanges(SearchOptions summary) {
        // Overriding a method in the chain stops the defaults after it: an editor that overrides
        // onEvent never reaches onSettingsChanged along this path.
        onSearch(summary);
    }

    default void onSearch(SearchOptions summary) {
        onEvent(summary);
    }

    default void onEvent(SearchOptions summary) {
        onSettingsChanged(summary);
    }

    default void onSettingsChanged(SearchOptions summary) {
        TaskEditorSupport support = getTaskSupport();
        // Counts the editor only when the support exists, reports itself dirty and a summary was
        // given; a null summary is ignored, and two dirty editors raise count by 2.
        if (support != null && support.isDirty() && summary != null) {
            summary.dirty = true;
            summary.count++;
        }
    }
}
