/*
 * Passes each click on to OptionToggle.applyToggle with the toggle button's current selection
 * state.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionForwarder extends SelectionAdapter {
    final OptionToggle owner;

    SelectionForwarder(OptionToggle owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.applyToggle(owner.toggleButton.getSelection());
    }
}
