/*
 * Modal dialog with a host field and a port field, filled from the template server when the area
 * is built. On OK both fields go through Server's static parsers. A failure shows an error and
 * keeps the dialog open, while success replaces the held server with a new one and closes the
 * dialog. setServer must come before opening for the fields to show it; setShellText also retitles
 * a shell that is already open.
 */
package app.utils.connman;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import inet.ipaddr.HostName;
import t3.utils.connman.hosts.Server;
import t3.utils.gui.dialogs.AbstractDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Asks for one server (host and port) of a replica set or sharded cluster. OK is accepted only
 * for a valid host name or address and a port in 0..65535; {@link #getServer()} then gives the
 * new server.
 */
public class HostEditorDialog extends AbstractDialog {

    private String shellText = "Server";
    /**
     * Starts as an empty server, so the dialog can open without setServer.
     */
    private Server server = new Server();
    private Text hostText;
    private Text portText;

    public HostEditorDialog(Shell parent) {
        super(parent);
        setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
    }

    public void setShellText(String text) {
        this.shellText = text;
        // The shell exists only once the dialog is created; until then configureShell applies the
        // title.
        if (getShell() != null && !getShell().isDisposed()) {
            getShell().setText(text);
        }
    }

    /**
     * The server shown when the dialog opens (a template; it is not changed).
     */
    public void setServer(Server server) {
        this.server = server == null ? new Server() : server;
    }

    /**
     * The server entered, after OK; the one given before otherwise.
     */
    public Server getServer() {
        return server;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(shellText);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(GridLayoutBuilder.swtDefaults().numColumns(4).margins(10, 10).spacing(10, 5).create());
        new Label(area, SWT.NONE).setText("Server:");
        hostText = new Text(area, SWT.BORDER);
        hostText.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(220, SWT.DEFAULT).create());
        new Label(area, SWT.NONE).setText("Port:");
        portText = new Text(area, SWT.BORDER);
        // Five characters fit the largest port, 65535; Server.parsePort checks the range on OK.
        portText.setTextLimit(5);
        portText.setLayoutData(GridDataBuilder.swtDefaults().hint(60, SWT.DEFAULT).create());
        hostText.setText(server.getHost() == null ? "" : server.getHost());
        // A port of zero or below counts as unset, so a template with port 0 shows 27017.
        portText.setText(server.getPort() > 0 ? Integer.toString(server.getPort()) : "27017");
        hostText.setFocus();
        hostText.selectAll();
        return area;
    }

    @Override
    protected void okPressed() {
        // Both fields are parsed before either is checked, and the host error is reported first
        // when both are invalid.
        HostName host = Server.parseHost(hostText.getText());
        Integer port = Server.parsePort(portText.getText());
        if (host == null) {
            MessageDialog.openError(getShell(), shellText, "Invalid server definition: '" + hostText.getText() + "'");
            return;
        }
        if (port == null) {
            MessageDialog.openError(getShell(), shellText, String.format(
                    "Invalid port number: '%s'. Please enter a number in valid port range [0-65535]", portText.getText()));
            return;
        }
        // The new server takes the host as HostName returns it rather than the raw text; the
        // template object is left unchanged.
        server = new Server(host.getHost(), port);
        super.okPressed();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button, so pressing Enter in a field runs the checks in okPressed.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }
}
