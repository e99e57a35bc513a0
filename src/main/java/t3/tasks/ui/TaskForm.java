/*
 * Adds nothing to TaskEditorSupport; the package-private constructor means that only
 * TaskFormBuilder.build creates one.
 */
package t3.tasks.ui;

import t3.tasks.editor.TaskEditorSupport;

/**
 * The Run/Save support of a task editor, as the collection import tab names it.
 */
public class TaskForm extends TaskEditorSupport {

    TaskForm(TaskFormBuilder builder) {
        super(builder);
    }
}
