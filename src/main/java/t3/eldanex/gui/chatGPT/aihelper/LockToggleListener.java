/*
 * When the lock toggle is clicked, passes its new checked state to the toolbar and then to the
 * optional onPick callback.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The context toolbar's "Lock Tab" toggle: keeps the context on the current tab instead of following the active
 * one.
 */
class LockToggleListener extends SelectionAdapter {
    final ContextToolBar toolBar;

    LockToggleListener(ContextToolBar toolBar) {
        this.toolBar = toolBar;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // This is read after SWT has already flipped the toggle, so it is the state the user just
        // chose.
        boolean locked = toolBar.lockToggle.getSelection();
        toolBar.setLocked(locked);
        if (toolBar.onPick != null) {
            toolBar.onPick.accept(locked);
        }
    }
}
