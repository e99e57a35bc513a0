/*
 * Passes the job dialog builder to the TaskEditorSupport superclass and adds no behaviour of its
 * own.
 */
package t3.jobs.gui;

import t3.tasks.editor.TaskEditorSupport;

/**
 * The Run/Save support of a task editor, as the SQL import tab names it.
 */
public class TaskPanel extends TaskEditorSupport {

    TaskPanel(JobDialogBuilder builder) {
        super(builder);
    }
}
