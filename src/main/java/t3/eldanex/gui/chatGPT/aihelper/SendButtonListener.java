/*
 * Gives one button two jobs: while the panel reports busy it runs the panel's stop action, and
 * otherwise it submits the input.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The chat input's Send button: sends, or stops the answer being generated while the panel is busy.
 */
class SendButtonListener extends SelectionAdapter {
    final ChatInputPanel panel;

    SendButtonListener(ChatInputPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (panel.isBusy()) {
            panel.onStop.run();
        } else {
            panel.submit();
        }
    }
}
