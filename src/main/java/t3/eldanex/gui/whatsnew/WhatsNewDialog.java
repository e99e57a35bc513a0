/*
 * Shows a modal JFace dialog with the running application's display name and manifest version, a
 * wrapped link text to the release notes, and a single Close button. The static open picks a
 * parent shell from the workspace connection, then blocks until the dialog closes and returns its
 * code. configureShell titles the window, and createDialogArea adds the version label and the
 * styled link to the default area.
 */
package t3.eldanex.gui.whatsnew;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import app.utils.AppConfig;
import app.utils.AppRuntime;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.Connection;

/**
 * Help &gt; What's New: the version that is running and a link to its release notes.
 */
public class WhatsNewDialog extends Dialog {

    private WhatsNewDialog(Shell parent) {
        super(parent);
    }

    /** Opens the dialog over the workspace's window. */
    public static int open(Connection workspace) {
        // A null or disposed workspace gives a null parent, so getShell is never called on a
        // disposed widget and the dialog opens without an owner.
        Shell shell = workspace != null && !workspace.isDisposed() ? workspace.getShell() : null;
        return new WhatsNewDialog(shell).open();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("What's New in " + AppRuntime.getDisplayName());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Label version = new Label(area, SWT.WRAP);
        version.setText(AppRuntime.getDisplayName() + " " + AppRuntime.getAppManifest().getVersion());
        Link notes = new Link(area, SWT.WRAP);
        notes.setText("Read about the new features and fixes of this version in the "
                + AppConfig.RELEASE_NOTES.toLink("release notes") + ".");
        GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
        // Caps the preferred width at 420 pixels, so the wrapped link text breaks into lines
        // instead of widening the dialog to the full sentence.
        data.widthHint = 420;
        notes.setLayoutData(data);
        SwtUtils.styleLink(notes);
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The only button uses OK_ID under the Close label and is the default, so closing with it
        // or with Enter makes open return Window.OK.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }
}
