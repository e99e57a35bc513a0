/*
 * Lets code ask a tab that lists saved tasks to select a given ContextEntry.
 */
package t3.task.ui;

import t3.task.ContextEntry;

/**
 * A tab that lists the saved tasks and can select one of them.
 */
public interface TaskTabState {

    void selectEntry(ContextEntry entry);
}
