/*
 * Lets a tab that keeps its support under getImportDialog satisfy TaskEditor, because
 * getTaskSupport returns that same object.
 */
package t3.tasks.editor;

import app.utils.TaskEditor;

/**
 * A task editor tab whose Run and Save actions live in a {@link TaskEditorSupport}.
 */
public interface TaskEditorView extends TaskEditor {

    TaskEditorSupport getImportDialog();

    @Override
    default TaskEditorSupport getTaskSupport() {
        return getImportDialog();
    }
}
