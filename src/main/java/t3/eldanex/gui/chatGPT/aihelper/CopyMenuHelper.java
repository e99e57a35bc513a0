/*
 * Passes every key press in the popup's tree to the popup's handleTreeKey, which decides what the
 * key does.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Hands key presses in the context popup's tree to the popup's tree key handling.
 */
class CopyMenuHelper extends KeyAdapter {
    final ContextSelectorPopup popup;

    CopyMenuHelper(ContextSelectorPopup popup) {
        this.popup = popup;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        popup.handleTreeKey(e);
    }
}
