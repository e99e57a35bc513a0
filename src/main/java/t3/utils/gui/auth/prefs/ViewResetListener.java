/*
 * On selection, resets the view of the ViewTarget given at construction; the event's contents are
 * not used.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ViewResetListener extends SelectionAdapter {
    final ViewTarget target;

    ViewResetListener(ViewTarget target) {
        this.target = target;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        target.resetView();
    }
}
