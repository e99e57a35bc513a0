package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Check validity" asks the licence server whether it knows the SSO domain.
 */
class CheckValidityListener extends SelectionAdapter {

    final ProxySettingsPanel owner;

    CheckValidityListener(ProxySettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.checkSso();
    }
}
