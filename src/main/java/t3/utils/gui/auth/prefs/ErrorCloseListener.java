package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Clicking the close icon of the connectivity error bar hides the bar.
 */
class ErrorCloseListener extends MouseAdapter {

    final ProxySettingsPanel owner;

    ErrorCloseListener(ProxySettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void mouseUp(MouseEvent e) {
        owner.setErrorVisible(false);
    }
}
