/*
 * A JFace InputDialog whose text can be validated while typing, plus a flag that decides whether
 * the initial text starts selected. The five-argument constructor sets the flag to false.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for one line of text, checked by a validator while it is typed; OK is enabled only for a
 * valid text.
 */
public class TextInputDialog extends org.eclipse.jface.dialogs.InputDialog {

    /**
     * Read once, in createDialogArea.
     */
    private final boolean selectInitialText;

    public TextInputDialog(Shell parentShell, String title, String message, String initialValue,
            IInputValidator validator) {
        this(parentShell, title, message, initialValue, validator, false);
    }

    /**
     * @param selectInitialText whether the initial text starts selected, so typing replaces it
     */
    public TextInputDialog(Shell parentShell, String title, String message, String initialValue,
            IInputValidator validator, boolean selectInitialText) {
        super(parentShell, title, message, initialValue, validator);
        this.selectInitialText = selectInitialText;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Control area = super.createDialogArea(parent);
        if (!selectInitialText) {
            // When the text should not start selected, the selection shrinks to an empty range at
            // the end of whatever text the field holds at this point.
            getText().setSelection(getText().getText().length());
        }
        return area;
    }
}
