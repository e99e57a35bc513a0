/*
 * Toggles whether the dialog's value field masks its text, and swaps the tool item's icon to
 * match.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

class TogglePasswordListener extends SelectionAdapter {


    final ToolItem toggleItem;
    final UserEditDialog dialog;


    TogglePasswordListener(UserEditDialog dialog, ToolItem toggleItem) {

        this.dialog = dialog;
        this.toggleItem = toggleItem;
    }


    @Override
    public void widgetSelected(SelectionEvent e) {
        // An echo character of zero means the text is shown in plain form. Masking restores the
        // dialog's echoChar and sets the ShowPassword icon; unmasking sets the HidePassword icon.
        if (dialog.valueField.getEchoChar() == '\0') {
            dialog.valueField.setEchoChar(dialog.echoChar);
            toggleItem.setImage(IconRegistry.getImage(IconKey.ShowPassword));
        }
        else {
            dialog.valueField.setEchoChar('\0');
            toggleItem.setImage(IconRegistry.getImage(IconKey.HidePassword));
        }
    }
}
