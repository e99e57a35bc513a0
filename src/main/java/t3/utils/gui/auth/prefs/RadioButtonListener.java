/*
 * Selection handler attached to one proxy-mode button; when that button ends up selected it asks
 * the owning ProxySettingsPanel to apply that mode through selectMode.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Selecting one of the tools proxy options makes it the only selected one.
 */
class RadioButtonListener extends SelectionAdapter {

    final ProxySettingsPanel owner;
    final Button button;

    RadioButtonListener(ProxySettingsPanel owner, Button button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // SWT sends selection events to a radio button that loses its selection as well, so this
        // check lets only the newly selected button call selectMode.
        if (button.getSelection()) {
            owner.selectMode(button);
        }
    }
}
