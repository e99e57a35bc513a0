/*
 * Accepts a pasted login code and submits it through AppWindow without blocking the UI. OK stays
 * disabled while the submission is pending. The dialog closes on success; on failure it shows a
 * red error and re-enables OK. Cancel follows the base dialog's behaviour.
 */
package t3.common.licensing.importdialog.errors;

import static t3.utils.swt.GridDataBuilder.newPlainGridData;
import static t3.utils.swt.GridLayoutBuilder.newCompactLayout;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.common.account.AppWindow;
import t3.utils.gui.dialogs.AbstractDialog;
import t3.utils.swt.SwtUtils;

public class LoginCodeDialog extends AbstractDialog {

    private Text codeText = null;
    private Label errorLabel = null;

    private final AppWindow loginService;

    public LoginCodeDialog(Shell parentShell, AppWindow loginService) {
        super(parentShell);
        this.loginService = loginService;
    }

    @Override
    protected boolean isResizable() {
        return false;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Paste login code here");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(newCompactLayout().columns(1).equalWidth(false).
                margin(5, 5).spacing(5, 5).build());

        codeText = new Text(area, SWT.BORDER);
        codeText.setLayoutData(
                newPlainGridData().align(SWT.FILL, SWT.FILL).fill(true, true).hint(200, SWT.DEFAULT).build()
        );

        errorLabel = new Label(area, SWT.NONE);
        // The error text is created hidden and shown only after a failed submission.
        errorLabel.setText("Sorry, something went wrong.\nPlease try to sign in again or contact support.");
        errorLabel.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
        errorLabel.setVisible(false);

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (IDialogConstants.OK_ID == buttonId) {
            // Surrounding whitespace is trimmed; an empty code leaves the dialog open with no
            // message and nothing submitted.
            String code = codeText.getText().trim();
            if (code.isEmpty()) return;

            Button okButton = getButton(IDialogConstants.OK_ID);

            // Disabling OK stops a second submission while one is pending, and the previous error
            // is hidden for the new attempt.
            okButton.setEnabled(false);
            errorLabel.setVisible(false);

            // Widget changes in the completion callback are posted through SwtUtils.runAsync
            // rather than made directly in the callback thread.
            loginService.submitLoginCode(code).whenComplete((result, error) -> {
                if (error == null) {
                    SwtUtils.runAsync(this::close);
                } else {
                    SwtUtils.runAsync(() -> {
                        okButton.setEnabled(true);
                        errorLabel.setVisible(true);
                    });
                }
            });
        } else super.buttonPressed(buttonId);
    }

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // Fixes the minimum size at the initial laid-out size; isResizable already returns false.
        getShell().setMinimumSize(getShell().getSize());
    }
}
