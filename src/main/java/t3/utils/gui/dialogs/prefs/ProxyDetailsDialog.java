/*
 * JFace dialog that writes a plain-text report of a failed connectivity test: the error plus the
 * license server, proxy and single sign-on settings read from AppSettings. The report is built
 * when the dialog area is created and shown in a read-only text box. Copy puts the same string on
 * the clipboard without closing the dialog.
 */
package t3.utils.gui.dialogs.prefs;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.Clipboard2;
import t3.common.connection.proxy.ConnectionDefaults;
import t3.common.connection.proxy.ConnectionRepository;
import t3.utils.proxy.ProxyEndpoint;
import t3.utils.settings.AppSettings;

/**
 * Details of a failed connectivity test of the network preferences: the error and the settings
 * it was made with, to copy for support.
 */
public class ProxyDetailsDialog extends Dialog {

    /**
     * A custom button id, kept apart from JFace's standard ids by starting from CLIENT_ID.
     */
    private static final int COPY_ID = IDialogConstants.CLIENT_ID + 1;

    private final String errorMessage;
    private final AppSettings settings;
    /**
     * Set in createDialogArea, which JFace runs before it creates the buttons, so Copy always has
     * text.
     */
    private String details;

    public ProxyDetailsDialog(Shell parent, String errorMessage, AppSettings settings) {
        super(parent);
        this.errorMessage = errorMessage;
        this.settings = settings;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Connectivity Details");
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        ConnectionRepository repository = settings.getConnectionRepository();
        ProxyEndpoint endpoint = settings.getProxyEndpoint();
        // Blank values show as placeholders, for example an empty error as none and a blank user
        // as -. The network proxy line shows the endpoint's string form only when a proxy is used.
        details = "Error: " + StringUtils.defaultIfBlank(errorMessage, "none") + "\n\n"
                + "License server: " + ConnectionDefaults.getDefaults().licenseServerUrl() + "\n"
                + "Tools proxy: " + repository.getProxyType() + "\n"
                + "Proxy user: " + StringUtils.defaultIfBlank(repository.getUsername(), "-") + "\n"
                + "Network proxy: " + (settings.isUseProxy() ? endpoint : "not used") + "\n"
                + "Enterprise SSO: " + (settings.isEnterpriseSso() ? settings.getSsoDomain() : "off") + "\n";
        Text text = new Text(area, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
        text.setText(details);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Sized to about 80 characters by 12 lines of the dialog font; the box scrolls for longer
        // reports.
        data.widthHint = convertWidthInCharsToPixels(80);
        data.heightHint = convertHeightInCharsToPixels(12);
        text.setLayoutData(data);
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, COPY_ID, "Copy", false);
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == COPY_ID) {
            Clipboard2.copyText(details);
            // Returns so the dialog stays open after copying.
            return;
        }
        // Other ids, here only OK, close the dialog the usual JFace way.
        super.buttonPressed(buttonId);
    }
}
