/*
 * Adds nothing of its own: every argument goes unchanged to TextInputDialog, including the flag
 * for whether the initial text starts selected.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for a name (for example of a new query folder), checked by a validator while it is typed.
 */
public class InputDialog extends TextInputDialog {

    public InputDialog(Shell parentShell, String title, String message, String initialValue,
            IInputValidator validator, boolean selectInitialText) {
        super(parentShell, title, message, initialValue, validator, selectInitialText);
    }
}
