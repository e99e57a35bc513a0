/*
 * On click, runs the toolbar's onClose callback when one is set and does nothing otherwise. That
 * callback is what opens or closes the picker.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The context toolbar's "Context (N)" toggle: opens or closes the context picker.
 */
class ContextToggleListener extends SelectionAdapter {
    final ContextToolBar toolBar;

    ContextToggleListener(ContextToolBar toolBar) {
        this.toolBar = toolBar;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (toolBar.onClose != null) {
            toolBar.onClose.run();
        }
    }
}
