/*
 * Forwards every key press in the chat input to the panel's handleKeyPress unchanged; the listener
 * itself interprets no keys.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Hands key presses in the chat input to the panel (Enter sends, Shift+Enter adds a line).
 */
class InputKeyListener extends KeyAdapter {
    final ChatInputPanel panel;

    InputKeyListener(ChatInputPanel panel) {
        this.panel = panel;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        panel.handleKeyPress(e);
    }
}
