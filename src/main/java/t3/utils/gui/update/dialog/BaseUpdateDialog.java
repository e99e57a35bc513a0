/*
 * Builds the shared body of the update dialogs, under the application window's shell: a headline
 * in the banner font from getDialogMessage, a version line when the UpdateManager offers an
 * update, the release notes from releaseNotesUrl, and a link to the notes of all versions.
 * Subclasses supply the title, the message and the buttons, and configureShell puts the title on
 * the shell. The dialog can be resized, and the embedded browser takes up the extra space.
 */
package t3.utils.gui.update.dialog;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.utils.online.updates.UpdateInfo;
import t3.utils.online.updates.UpdateManager;

/**
 * Base of the update dialogs: a headline, the offered and the running version, and the release
 * notes of the update in a browser (or as a link where no browser is available). Subclasses add
 * the buttons.
 */
public abstract class BaseUpdateDialog extends Dialog {

    /**
     * Package-visible, so the button listeners of this package can reach the manager through the
     * dialog.
     */
    final UpdateManager updateManager;
    final String releaseNotesUrl;

    protected BaseUpdateDialog(UpdateManager updateManager, String releaseNotesUrl) {
        super(AppWindow.getShell());
        this.updateManager = updateManager;
        this.releaseNotesUrl = releaseNotesUrl;
        // RESIZE is added to the default shell style, in line with isResizable returning true.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /**
     * Also used by the button listeners of this package before they close the dialog.
     */
    @Override
    protected void setReturnCode(int code) {
        // Delegates to Dialog; the listeners call it before close, so open returns the code they
        // chose.
        super.setReturnCode(code);
    }

    protected abstract String getDialogTitle();

    protected abstract String getDialogMessage();

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(getDialogTitle());
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(1, false));

        Label headline = new Label(area, SWT.WRAP);
        headline.setText(getDialogMessage());
        headline.setFont(JFaceResources.getBannerFont());
        headline.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        UpdateInfo info = updateManager.getOfferedUpdate();
        // The version line appears only when the manager has an offered update; without one, the
        // headline stands alone.
        if (info != null) {
            Label versions = new Label(area, SWT.WRAP);
            versions.setText("Version " + info.version() + " is available. You have version "
                    + updateManager.getCurrentVersion() + ".");
            versions.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        }

        // A blank or null URL shows no release notes at all, neither a browser nor the fallback
        // link.
        if (StringUtils.isNotBlank(releaseNotesUrl)) {
            try {
                // Creating the Browser throws SWTError when no browser is available, which
                // switches to the fallback link below.
                Browser browser = new Browser(area, SWT.BORDER);
                browser.setUrl(releaseNotesUrl);
                // Filling and grabbing vertically lets the browser take the space gained when the
                // dialog is resized.
                browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            } catch (SWTError e) {
                Logger.warn("No browser for the release notes: {}", e.getMessage());
                Link notes = new Link(area, SWT.NONE);
                notes.setText("<a href=\"" + releaseNotesUrl + "\">Read the release notes of this version</a>");
                // Clicking the fallback link opens the URL with the system's program for it,
                // through Program.launch.
                notes.addListener(SWT.Selection, event -> org.eclipse.swt.program.Program.launch(releaseNotesUrl));
            }
        }

        Link allNotes = new Link(area, SWT.NONE);
        allNotes.setText("<a>See the release notes of all versions</a>");
        allNotes.addSelectionListener(new OpenReleaseNotesListener(this));
        return area;
    }
}
