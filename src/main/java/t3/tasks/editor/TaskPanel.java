/*
 * Lets a tab that holds an EditorHandle satisfy TaskEditor: getTaskSupport returns getTaskPanel,
 * and the tab also gets an onEdited callback for content changes.
 */
package t3.tasks.editor;

import app.utils.TaskEditor;

/**
 * A task editor tab whose Run, Save and Connect actions live in an {@link EditorHandle}, and which is told when its
 * content was edited.
 */
public interface TaskPanel extends TaskEditor {

    EditorHandle getTaskPanel();

    /** The content was edited: the tab now has unsaved changes. */
    void onEdited();

    @Override
    default TaskEditorSupport getTaskSupport() {
        return getTaskPanel();
    }
}
