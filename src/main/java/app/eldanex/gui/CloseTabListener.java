package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * View > Close Tab: closes the active tab, letting it ask about unsaved changes.
 */
class CloseTabListener extends SelectionAdapter {

    final ViewMenu owner;

    CloseTabListener(ViewMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.appWindow.closeCurrentTab();
    }
}
