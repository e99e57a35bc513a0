/*
 * Forwards a button click to the toolbar's onClose callback, which is read at click time; nothing
 * happens while it is null.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ButtonSelectionAdapter extends SelectionAdapter {
    final ContextToolBar toolBar;

    ButtonSelectionAdapter(ContextToolBar toolBar) {
        this.toolBar = toolBar;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (toolBar.onClose != null) {
            toolBar.onClose.run();
        }
    }
}
