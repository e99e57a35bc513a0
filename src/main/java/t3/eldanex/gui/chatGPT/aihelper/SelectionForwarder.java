/*
 * Selection listener that ignores the event details and calls openSettings on its owning
 * AiHelpComposite whenever its widget is selected.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionForwarder extends SelectionAdapter {
    final AiHelpComposite owner;

    SelectionForwarder(AiHelpComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        owner.openSettings();
    }

}
