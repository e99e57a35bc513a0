/*
 * A CustomMessageDialog that adds a "Remember my decision" check box. The box's state is kept in a
 * field and read through isRememberChecked after open has returned.
 */
package t3.utils.gui.dialogs;

import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialog with a "Remember my decision" check box; the caller stores the chosen button when
 * it is checked.
 */
public class RememberableDialog extends CustomMessageDialog {

    private Button rememberButton;
    private boolean rememberChecked;

    /**
     * The factory comes in as a raw Function and is cast unchecked to Function<Composite,
     * Control>. The cast is not checked at run time, so a function of other types fails only where
     * it is applied.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RememberableDialog(Shell parentShell, String dialogTitle, Image image, String message, int kind,
            String[] buttonLabels, int defaultIndex, Function messageAreaFactory) {
        super(parentShell, dialogTitle, image, message, kind, buttonLabels, defaultIndex,
                (Function<Composite, Control>) messageAreaFactory);
    }

    @Override
    protected Control createCustomArea(Composite parent) {
        // The check box is created directly in the parent given for the custom area, with no
        // composite of its own.
        rememberButton = new Button(parent, SWT.CHECK);
        rememberButton.setText("Remember my decision");
        rememberButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        // The state is copied into a plain field on every change. That way it can still be read
        // after the dialog, and the button with it, have been disposed.
        rememberButton.addListener(SWT.Selection, e -> rememberChecked = rememberButton.getSelection());
        return rememberButton;
    }

    /** Whether the box was checked when the dialog closed. */
    public boolean isRememberChecked() {
        return rememberChecked;
    }
}
