/*
 * Forwards to UnsavedTaskHandler.handle with the same arguments, so both entry points count a
 * dirty editor the same way.
 */
package t3.tasks.ui;

import app.utils.SearchOptions;
import t3.tasks.editor.TaskEditorSupport;
import t3.tasks.editor.UnsavedTaskHandler;

/**
 * Counts a task editor with unsaved changes into the summary of unsaved work.
 */
public final class SearchDispatcher {

    private SearchDispatcher() {
    }

    public static void dispatch(Object editor, SearchOptions summary, TaskEditorSupport support) {
        UnsavedTaskHandler.handle(editor, summary, support);
    }
}
