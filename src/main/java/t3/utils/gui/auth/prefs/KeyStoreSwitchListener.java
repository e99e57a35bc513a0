/*
 * Handles selection of the key store radio button by running the page's confirmation step and then
 * updating the password fields; SWT also sends this on deselection, when the page's selection
 * check makes the first call do nothing.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class KeyStoreSwitchListener extends SelectionAdapter {
    final EncryptionSettingsPage owner;

    KeyStoreSwitchListener(EncryptionSettingsPage owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        super.widgetSelected(e);
        owner.switchToPrivateKeyStore();
        owner.updateFieldsEnabled();
    }
}
