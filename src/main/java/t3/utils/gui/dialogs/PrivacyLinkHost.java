/*
 * A resizable JFace dialog. Its area shows an intro, the last crash reports from CrashReporter in
 * a read-only text field, and a link handled by PrivacyPolicyListener. The button bar has Copy
 * Report and Close. Copy puts the text of the field on the system clipboard and leaves the dialog
 * open. Close ends it.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.common.crash.CrashReporter;
import app.utils.AppRuntime;

/**
 * Shown at start after the previous run ended in a crash: the crash report written then, which the
 * user can copy to send to support, and a link to the privacy policy. Nothing is sent by the
 * program itself.
 */
public class PrivacyLinkHost extends Dialog {

    /**
     * CLIENT_ID + 1 keeps this id apart from the JFace standard button ids, so buttonPressed can
     * tell Copy apart from them.
     */
    private static final int COPY_ID = IDialogConstants.CLIENT_ID + 1;

    /**
     * Kept as a field because buttonPressed copies from it after the area has been built.
     */
    private Text reportText;

    public PrivacyLinkHost(Shell parent) {
        super(parent);
        // Adds SWT.RESIZE to the default style so a long report can be given more room.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Unexpected shutdown");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(1, false));

        Label intro = new Label(area, SWT.WRAP);
        intro.setText(AppRuntime.getDisplayName() + " closed unexpectedly the last time it ran. "
                + "If the problem happens again, please copy the report below and send it to our support team.");
        GridData introData = new GridData(SWT.FILL, SWT.TOP, true, false);
        // The width hint stops the wrapping label from widening the dialog to the length of its
        // text on one line.
        introData.widthHint = 520;
        intro.setLayoutData(introData);

        reportText = new Text(area, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        String report = CrashReporter.getInstance().getLastCrashReports();
        // An empty report is replaced by a notice. Copy then copies that notice, because it copies
        // the field's text.
        reportText.setText(report.isEmpty() ? "No crash report was found." : report);
        GridData reportData = new GridData(SWT.FILL, SWT.FILL, true, true);
        reportData.heightHint = 220;
        reportText.setLayoutData(reportData);

        Link privacy = new Link(area, SWT.WRAP);
        privacy.setText("The report holds no documents or credentials. Read our <a>privacy policy</a>.");
        privacy.addSelectionListener(new PrivacyPolicyListener(this));
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, COPY_ID, "Copy Report", false);
        // Close is the default button, so pressing Enter closes the dialog and does not copy.
        createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == COPY_ID) {
            // The Clipboard is disposed in the finally block even when setContents throws. The
            // return keeps the dialog open after copying.
            Clipboard clipboard = new Clipboard(getShell().getDisplay());
            try {
                clipboard.setContents(new Object[] { reportText.getText() }, new Transfer[] { TextTransfer.getInstance() });
            } finally {
                clipboard.dispose();
            }
            return;
        }
        if (buttonId == IDialogConstants.CLOSE_ID) {
            close();
            return;
        }
        // Ids other than Copy and Close go to the JFace default handling.
        super.buttonPressed(buttonId);
    }
}
