/*
 * A JFace MessageDialog whose only change is its position.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.SwtUtils;

/**
 * Plain JFace message dialog placed over its parent shell.
 */
public class SimpleMessageDialog extends MessageDialog {

    public SimpleMessageDialog(Shell parentShell, String dialogTitle, Image image, String message, int kind,
            String[] buttonLabels, int defaultIndex) {
        super(parentShell, dialogTitle, image, message, kind, buttonLabels, defaultIndex);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        // After the JFace setup of the shell, it is placed relative to the parent shell with
        // SwtUtils.placeRelativeTo.
        SwtUtils.placeRelativeTo(getParentShell(), shell);
    }
}
