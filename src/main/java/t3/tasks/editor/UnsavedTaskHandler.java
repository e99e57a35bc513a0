/*
 * Adds one dirty editor to a shared SearchOptions summary, so calling it for each open editor
 * yields the count of unsaved editors.
 */
package t3.tasks.editor;

import app.utils.SearchOptions;

/**
 * Counts a task editor with unsaved changes into the summary the application collects before it
 * closes or switches workspace.
 */
public final class UnsavedTaskHandler {

    private UnsavedTaskHandler() {
    }

    public static void handle(Object editor, SearchOptions summary, TaskEditorSupport support) {
        if (summary == null || support == null || !support.isDirty()) {
            return;
        }
        summary.dirty = true;
        summary.count++;
        // Only the first dirty editor names the summary (its task name, else its feature name);
        // later ones only raise the count.
        if (summary.text == null) {
            summary.text = support.getTaskName() != null ? support.getTaskName() : support.getFeatureName();
        }
    }
}
