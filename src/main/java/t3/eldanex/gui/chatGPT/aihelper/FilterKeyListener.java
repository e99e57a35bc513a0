/*
 * Forwards every key press from the context picker's filter field to the popup's handleFilterKey,
 * and interprets no keys itself.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Hands key presses in the context picker's filter field to the popup.
 */
class FilterKeyListener extends KeyAdapter {
    final ContextSelectorPopup popup;

    FilterKeyListener(ContextSelectorPopup popup) {
        this.popup = popup;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        popup.handleFilterKey(e);
    }
}
