/*
 * Forwards a click on Clear all to the popup's shortcut action, so the button and the shortcut
 * share one path.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The context picker's "Clear all": detaches every context target (same as the shortcut).
 */
class ClearAllListener extends SelectionAdapter {
    final ContextSelectorPopup popup;

    ClearAllListener(ContextSelectorPopup popup) {
        this.popup = popup;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        popup.invokeShortcut();
    }
}
