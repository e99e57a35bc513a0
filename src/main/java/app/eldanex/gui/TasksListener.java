/*
 * Handles the Open Tasks menu selection: it asks AppRuntime to prompt for the TASKS feature and,
 * only when that returns true, calls getCurrentTabState on the owning menu's window.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.AppRuntime;
import app.utils.Feature;

/**
 * File &gt; Open Tasks: shows the Tasks view in the current tab folder, like the toolbar's Tasks
 * button; a licence without the feature is asked for it first.
 */
class TasksListener extends SelectionAdapter {

    final MainMenu owner;

    TasksListener(MainMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (AppRuntime.promptForFeature(AppWindow.getShell(), Feature.TASKS)) {
            owner.appWindow.getCurrentTabState();
        }
    }
}
