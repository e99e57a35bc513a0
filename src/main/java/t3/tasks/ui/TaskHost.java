/*
 * Lets a tab that holds a TaskForm satisfy TaskEditor: getTaskSupport returns getTaskForm.
 */
package t3.tasks.ui;

import app.utils.TaskEditor;
import t3.tasks.editor.TaskEditorSupport;

/**
 * A task editor tab whose Run and Save actions live in a {@link TaskForm}.
 */
public interface TaskHost extends TaskEditor {

    TaskForm getTaskForm();

    @Override
    default TaskEditorSupport getTaskSupport() {
        return getTaskForm();
    }
}
