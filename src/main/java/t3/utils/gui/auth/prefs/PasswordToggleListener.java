package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

class PasswordToggleListener extends SelectionAdapter {
    final Text passwordField;
    final ToolItem toggleItem;
    final EncryptionSettingsPage owner;

    PasswordToggleListener(EncryptionSettingsPage owner, Text passwordField, ToolItem toggleItem) {
        this.owner = owner;
        this.passwordField = passwordField;
        this.toggleItem = toggleItem;
    }
    @Override
    public void widgetSelected(SelectionEvent e) {
        if (passwordField.getEchoChar() == '\u0000') {
            passwordField.setEchoChar(owner.maskChar);
            toggleItem.setImage(IconRegistry.getImage(IconKey.ShowPassword));
        } else {
            passwordField.setEchoChar('\u0000');
            toggleItem.setImage(IconRegistry.getImage(IconKey.HidePassword));
        }
    }
}
