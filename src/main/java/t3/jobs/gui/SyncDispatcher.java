/*
 * Forwards its arguments unchanged to UnsavedTaskHandler.handle. The editor is typed as Object, so
 * any editor can be passed.
 */
package t3.jobs.gui;

import app.utils.SearchOptions;
import t3.tasks.editor.TaskEditorSupport;
import t3.tasks.editor.UnsavedTaskHandler;

/**
 * Counts a task editor with unsaved changes into the summary of unsaved work.
 */
public final class SyncDispatcher {

    private SyncDispatcher() {
    }

    public static void dispatch(Object editor, SearchOptions summary, TaskEditorSupport support) {
        UnsavedTaskHandler.handle(editor, summary, support);
    }
}
