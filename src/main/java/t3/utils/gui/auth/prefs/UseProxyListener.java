package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Use proxy server configuration" check box enables the protocol, host and port fields.
 */
class UseProxyListener extends SelectionAdapter {

    final ProxySettingsPanel owner;

    UseProxyListener(ProxySettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.setProxyFieldsEnabled(owner.useProxyButton.getSelection());
    }
}
