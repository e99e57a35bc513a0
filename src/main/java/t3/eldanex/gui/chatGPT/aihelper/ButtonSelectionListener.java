/*
 * Forwards every widget selection from the widget it is attached to into the owning panel's
 * openSettings call, with no other state.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ButtonSelectionListener extends SelectionAdapter {
    final AiHelperPanel2 owner;

    ButtonSelectionListener(AiHelperPanel2 owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        owner.openSettings();
    }
}
