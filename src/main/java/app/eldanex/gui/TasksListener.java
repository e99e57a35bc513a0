package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * File &gt; Open Tasks: shows the Tasks view in the current tab folder, like the toolbar's Tasks
 * button.
 */
class TasksListener extends SelectionAdapter {

    final MainMenu owner;

    TasksListener(MainMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.appWindow.getCurrentTabState();
    }
}
