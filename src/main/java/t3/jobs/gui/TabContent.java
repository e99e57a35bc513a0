/*
 * Task editor tab contract in which implementers supply only getTaskPanel and markChanged; the
 * task support defaults to that panel.
 */
package t3.jobs.gui;

import app.utils.CloseableEditor;
import app.utils.TaskEditor;
import t3.tasks.editor.TaskEditorSupport;

/**
 * A task editor tab whose Run and Save actions live in a {@link TaskPanel}.
 */
public interface TabContent extends TaskEditor, CloseableEditor {

    TaskPanel getTaskPanel();

    /** The content was edited. */
    void markChanged();

    @Override
    default TaskEditorSupport getTaskSupport() {
        return getTaskPanel();
    }
}
