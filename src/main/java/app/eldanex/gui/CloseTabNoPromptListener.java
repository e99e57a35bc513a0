package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * View > Close Tab (No Prompt): disposes the active tab without asking about unsaved changes.
 */
class CloseTabNoPromptListener extends SelectionAdapter {

    final ViewMenu owner;

    CloseTabNoPromptListener(ViewMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.appWindow.destroyCurrentTab();
    }
}
