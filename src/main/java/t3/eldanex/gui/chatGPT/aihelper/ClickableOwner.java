/*
 * Runs the prompt selection handler passed in at construction each time the button is selected,
 * without looking at the event.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The chat input's prompt button: runs the panel's prompt selection handler.
 */
class ClickableOwner extends SelectionAdapter {
    final ChatInputPanel panel;
    final Runnable handler;

    ClickableOwner(ChatInputPanel panel, Runnable handler) {
        this.panel = panel;
        this.handler = handler;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        handler.run();
    }
}
