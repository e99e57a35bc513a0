/*
 * A JFace dialog that builds a resizable window with an explanatory label and an InvitationsViewer
 * inside a host composite, plus a single Close button. The viewer is created together with the
 * dialog area. The dialog adds no answer handling of its own and only closes.
 */
package t3.sharing.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import elderex.access.ui.InvitationsViewer;

/**
 * Lists the pending invitations to shared folders, each of which can be accepted or declined.
 */
public class InviteReviewDialog extends Dialog {

    public InviteReviewDialog(Shell parentShell) {
        super(parentShell);
        // RESIZE is added to the default shell style so the user can enlarge the list.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Review invites");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The base dialog area uses a GridLayout, so the GridData set on the children below takes
        // effect.
        Composite area = (Composite) super.createDialogArea(parent);
        Label label = new Label(area, SWT.WRAP);
        label.setText("You have been invited to these shared folders:");
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Composite viewerHost = new Composite(area, SWT.NONE);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The hints give the viewer host an initial size of 520 by 260 pixels. Because it fills
        // both ways, it grows with the window.
        data.widthHint = 520;
        data.heightHint = 260;
        viewerHost.setLayoutData(data);
        // the viewer fills the host by its GridData
        viewerHost.setLayout(new GridLayout(1, false));
        new InvitationsViewer(viewerHost);
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Close is the only button and is the default, so pressing Enter also closes the dialog.
        createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Handled here because the base Dialog only reacts to the OK and Cancel ids.
        if (buttonId == IDialogConstants.CLOSE_ID) {
            close();
        } else {
            super.buttonPressed(buttonId);
        }
    }
}
