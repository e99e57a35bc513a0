package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The enterprise identity provider check box enables the domain field and its check.
 */
class EnterpriseSsoListener extends SelectionAdapter {

    final ProxySettingsPanel owner;

    EnterpriseSsoListener(ProxySettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.updateSsoFieldsEnabled();
    }
}
