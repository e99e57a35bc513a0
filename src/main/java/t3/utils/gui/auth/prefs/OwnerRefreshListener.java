/*
 * On selection, runs the default SelectionAdapter handling and then asks the owning
 * EncryptionSettingsPage to recompute which of its fields are enabled.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OwnerRefreshListener extends SelectionAdapter {
    final EncryptionSettingsPage owner;

    OwnerRefreshListener(EncryptionSettingsPage owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        super.widgetSelected(e);
        owner.updateFieldsEnabled();
    }
}
