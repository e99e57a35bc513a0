/*
 * Forwards every selection event from the widget it is attached to into the appearance page's
 * onActionSelected, ignoring the event itself.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ActionSelectionAdapter extends SelectionAdapter {

    final AppearancePage appearancePage;

    ActionSelectionAdapter(AppearancePage appearancePage) {
        super();
        this.appearancePage = appearancePage;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        appearancePage.onActionSelected();
    }

}
