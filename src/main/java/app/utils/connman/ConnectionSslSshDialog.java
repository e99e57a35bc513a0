/*
 * Dialog for editing one connection's SSL and SSH settings on two tabs, with buttons to test,
 * restore from the server, save or cancel. createDialogArea builds an SSL panel and either an SSH
 * settings panel or a placeholder, and loadFormValues fills both from the stored connection. OK
 * commits both panels, copies their values into the connection and saves them under the connection
 * id. Test builds a separate ConnectionConfig from the form and connects with it. Restore clears
 * the local settings, reloads connections off the UI thread and closes the dialog. Long-running
 * work disables the buttons and re-enables them on the UI thread when it ends.
 */
package app.utils.connman;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.access.AccessManager;
import t3.access.SshSettings;
import t3.access.SslSettings;
import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.workbench.connection.ssh.SshConfigSource;
import t3.eldanex.gui.workbench.connection.ssh.SshConfigSourceRegistry;
import app.utils.NamedThread;
import t3.utils.connman.version.ConnectionOptions;
import t3.utils.gui.dialogs.AbstractDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.ssh.ManagedSshSettings;
import t3.utils.ssh.SshConfig;
import t3.utils.ssh.SshSettingsEditor;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.PipelineBar;
import t3.utils.swt.SwtUtils;

public class ConnectionSslSshDialog extends AbstractDialog {

    private static final String DIALOG_SETTINGS_ID = "accessManagerEditDialog";

    //offset in order to avoid conflicts with literals in default dialog impl. (IDialogConstants)
    private static final int RESTORE_BUTTON_ID = IDialogConstants.CLIENT_ID + 1;
    private static final int TEST_BUTTON_ID = IDialogConstants.CLIENT_ID + 2;

    /**
     * Shown only for X.509 authentication, where SSL cannot be turned off.
     */
    private static final String SSL_HELP_TEXT = "SSL protocol, Root CA validation and Client Certificate are being enforced.\n"
        + "X.509 based authentication was configured for this connection.\n" + "SSL protocol is required for X.509 based authentication to succeed.";

    private final ConnectionConfig connection;
    /**
     * Resolved once per dialog; when it is empty, the SSH tab gets a NoSshPanel.
     */
    private final Optional<SshConfigSource> sshPanelFactory = SshConfigSourceRegistry.getAvailable();

    /**
     * Both panels stay null until createDialogArea has built the tabs, and every other method that
     * touches them relies on that.
     */
    private SslSettingsPanel sslPanel;
    private SshSettingsEditor sshPanel;

    public ConnectionSslSshDialog(Shell shell, ConnectionConfig con) {
        super(shell);
        connection = con;
        setDialogTitle("Edit SSL/SSH: " + connection.getName());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(GridLayoutBuilder.create().columns(1).build());

        PipelineBar pipelineBar = new PipelineBar(container, true);
        pipelineBar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());

        boolean x509Enabled = AuthMode.X509.equals(connection.getAuthMode());

        //SslSettings panel
        Composite sslSettingsComposite = SwtUtils.createPage(pipelineBar, page -> {
            // The SSH supplier reads the field lazily because the SSH tab is built after this one.
            // Until then sshPanel is null and the supplier yields false.
            sslPanel = new SslSettingsPanel(page, () -> (sshPanel != null && sshPanel.isEnabled()), connection::getAuthMode);
            // X.509 authentication forces SSL to be enforced and not optional; other modes leave
            // it optional.
            sslPanel.setSslEnforced(x509Enabled);
            sslPanel.setSslOptional(!x509Enabled);
            if (x509Enabled) {
                sslPanel.setInfoText(SSL_HELP_TEXT);
            }
            return sslPanel;
        });
        pipelineBar.addTab("SSL", sslSettingsComposite);

        //SshSettings panel
        Composite sshSettingsComposite = SwtUtils.createPage(pipelineBar, page -> {
            sshPanelFactory.ifPresentOrElse(
                ssh -> sshPanel = new SshSettingsPanel(this, page, ssh, ssh.getSettings(connection.getId()), DIALOG_SETTINGS_ID),
                () -> sshPanel = new NoSshPanel(this, page));
            return sshPanel;
        });
        pipelineBar.addTab("SSH", sshSettingsComposite);

        // Scroll sizes are set only after both pages exist, each from its panel's preferred size.
        pipelineBar.setSelection(0);
        setScrollMinSize(sslSettingsComposite, sslPanel);
        setScrollMinSize(sshSettingsComposite, sshPanel);

        return container;
    }

    private static void setScrollMinSize(Composite pageOuter, Control pageInner) {
        // Only a ScrolledComposite page needs a minimum size; other page types are left alone.
        if (pageOuter instanceof ScrolledComposite) {
            ((ScrolledComposite) pageOuter).setMinSize(
                pageInner.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
        }
    }

    final void reloadSslSettings() {
        sslPanel.applyState(sslPanel.getState());
    }

    @Override
    protected void loadFormValues() {
        sslPanel.loadOptions(new ConnectionOptions(connection));
        sshPanel.setConfig(new SshConfig(connection.getSshSettings()));
        if (sshPanel instanceof ManagedSshSettings) {
            ((ManagedSshSettings) sshPanel).refresh();
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Stretching the button bar lets the spacer take the extra width, which pushes OK and
        // Cancel to the right.
        parent.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        Button testButton = createButton(parent, TEST_BUTTON_ID, "&Test Connection", false);
        testButton.setToolTipText("Try connecting using the SSL/SSH settings currently shown in this dialog. Settings are not saved.");
        testButton.addSelectionListener(new TestConnectionListener(this));

        Button restoreButton = createButton(parent, RESTORE_BUTTON_ID, "Restore server settings", false);
        restoreButton.setToolTipText("Discard all local SSL/SSH changes for this connection and restore the settings from the server");
        restoreButton.addSelectionListener(new RestoreServerListener(this));

        //Spacer
        new Label(parent, SWT.NONE).setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        // account for the spacer's column
        GridLayout layout = ((GridLayout) parent.getLayout());
        // createButton adds one column per button, but the label does not, so its column is added
        // by hand. For example, 2 columns after Test and Restore become 3 here, then 5 with OK and
        // Cancel. Unequal column widths let the spacer take the slack.
        layout.numColumns += 1;
        layout.makeColumnsEqualWidth = false;

        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    final void restoreServerSettings() {
        if (!MessageDialogs.confirmWithLabel(getShell(), "Restore server settings",
                "This discards all local SSL and SSH changes for \"" + connection.getName()
                        + "\" and restores the settings configured on the server.\n\n"
                        + "Any unsaved changes in this dialog will also be discarded. Continue?",
                "Restore")) {
            // Declining the prompt leaves everything unchanged.
            return;
        }

        // Local settings are cleared at once. If the refresh below fails, they stay cleared and
        // the dialog stays open.
        SslSettings.INSTANCE.clear(connection.getId());
        SshSettings.INSTANCE.clear(connection.getId());
        // The buttons stay disabled and the wait cursor shows until the refresh callback runs,
        // which blocks a second restore or an OK in the meantime.
        setButtonsEnabled(false);
        getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));

        // Connections are reloaded off the UI thread, and the outcome is posted back with
        // SwtUtils.asyncExec.
        CompletableFuture.runAsync(() -> {
            Exception failure = null;
            try {
                AccessManager.getInstance().loadConnections();
            } catch (Exception refreshFailure) {
                failure = refreshFailure;
                Logger.error(refreshFailure, "Failed to refresh Access Manager connections after reset");
            }
            final Exception errorToReport = failure;
            SwtUtils.asyncExec(() -> {
                // The user may have closed the dialog before the refresh finished.
                if (SwtUtils.isShellDisposed(getShell())) {
                    return;
                }
                getShell().setCursor(null);
                if (errorToReport != null) {
                    setButtonsEnabled(true);
                    MessageDialogs.showErrorWithThrowable(getShell(), "Restore failed",
                            "Could not refresh the settings from the server. Please try again.", errorToReport);
                    return;
                }
                AppWindow.getInstance().getTreePanel().refresh();
                // Closing with OK_ID directly skips okPressed, so the form values are not saved
                // over the restored settings.
                setReturnCode(IDialogConstants.OK_ID);
                close();
            });
        });
    }

    private void setButtonsEnabled(boolean enabled) {
        SwtUtils.setEnabled(getButton(RESTORE_BUTTON_ID), enabled);
        SwtUtils.setEnabled(getButton(TEST_BUTTON_ID), enabled);
        SwtUtils.setEnabled(getButton(IDialogConstants.OK_ID), enabled);
        SwtUtils.setEnabled(getButton(IDialogConstants.CANCEL_ID), enabled);
    }

    final void testConnection() {
        // Each early return below re-enables the buttons, since nothing was started that would do
        // it later.
        setButtonsEnabled(false);
        ConnectionConfig testConnection = buildTestConnectionInfo();
        if (testConnection == null) {
            //Info gathering failed - nothing was started
            setButtonsEnabled(true);
            return;
        }

        ProgressDialog progressDialog = ProgressDialog.create(getShell(), true);
        progressDialog.setHeader("Testing connection", testConnection.getName());
        progressDialog.setOptions(ProgressOptions.create(false));

        // The connection manager reports progress into progressDialog and results through the test
        // callback. The SSH connection name is null unless the SSH panel is managed.
        ListenableFuture<Connection> testConnectionTask = ConnectionManager.getInstance()
                .connect(testConnection, progressDialog, getSshConnectionName(), createTestCallback());
        // A null task means no attempt is running, so there is nothing to bind or wait for.
        if (testConnectionTask == null) {
            setButtonsEnabled(true);
            return;
        }

        // Cancellation is wired up before the waiting thread starts.
        bindProgress(progressDialog, testConnectionTask);
        runTestConnectionAsync(testConnectionTask);
    }

    /**
     * Builds the {@link ConnectionConfig} from the current form values, reporting any failure to the user.
     *
     * @return the populated connection, or null if the current form values could not be read.
     */
    private ConnectionConfig buildTestConnectionInfo() {
        try {
            // Any exception, including one from a panel's commitChanges, is shown to the user
            // instead of propagating.
            return buildConnectionInfo();
        } catch (Exception buildFailure) {
            Logger.error(buildFailure, "Failed to build connection info for Test Connection");
            MessageDialogs.showErrorWithThrowable(getShell(), "Test Connection",
                    "Could not read the current SSL/SSH settings: " + buildFailure.getMessage(), buildFailure);
            return null;
        }
    }

    private String getSshConnectionName() {
        // Only a managed SSH settings panel supplies a connection name; otherwise null is passed
        // to connect.
        return sshPanel instanceof ManagedSshSettings ? ((ManagedSshSettings) sshPanel).getConnection().getName() : null;
    }

    private ConnectionCallback createTestCallback() {
        return new ConnectionTestCallback(this, getShell());
    }

    /**
     * Binds cancellation of {@code task} to the progress dialog.
     */
    private void bindProgress(ProgressDialog progressDialog, Future<Connection> task) {
        // cancel(true) allows the running attempt to be interrupted.
        Runnable cancelTestConnection = () -> task.cancel(true);
        progressDialog.addCancelListener(cancelTestConnection::run);
        // The exec listener's work is posted to the UI thread, where it cancels the task and
        // re-enables the buttons.
        progressDialog.addExecListener(() -> {
            Display.getDefault().asyncExec(() -> {
                cancelTestConnection.run();
                restoreButtonsIfIdle();
            });
        });
    }

    /**
     * Waits for the test connection and closes it off the UI thread.
     */
    private void runTestConnectionAsync(Future<Connection> task) {
        // task.get blocks, so the wait happens on its own thread rather than the UI thread.
        new NamedThread(() -> awaitTestConnection(task), "EditAccessManagerConnectionDialog::TestConnection.getConnection")
                .start();
    }

    private void awaitTestConnection(Future<Connection> task) {
        try {
            // A successful test connection is closed at once and is not kept. Cancellation and
            // failures are ignored here, and the finally block re-enables the buttons either way.
            closeTestConnection(task.get());
        } catch (CancellationException | ExecutionException | InterruptedException e) {
            // ignored
        } finally {
            Display.getDefault().asyncExec(this::restoreButtonsIfIdle);
        }
    }

    private static void closeTestConnection(Connection con) {
        // A null result means there is no connection to close.
        if (con == null) {
            return;
        }
        try {
            con.close();
        } catch (Exception e) {
            Logger.warn(e, "Failed to close test connection");
        }
    }

    private void restoreButtonsIfIdle() {
        // The dialog may have closed while the test ran, and its disposed widgets must not be
        // touched.
        if (!SwtUtils.isShellDisposed(getShell())) {
            setButtonsEnabled(true);
        }
    }

    private ConnectionConfig buildConnectionInfo() {
        // Values go into a new ConnectionConfig built from the stored one, so these setters do not
        // touch the dialog's connection.
        ConnectionConfig editedConnection = new ConnectionConfig(connection);
        // Each panel commits before its values are read.
        sslPanel.commitChanges();
        applyFormValues(editedConnection);
        sshPanel.commitChanges();
        editedConnection.setSshConfig(new SshConfig(sshPanel.getSshSettings()));
        return editedConnection;
    }

    @Override
    protected void okPressed() {
        // SSL settings are saved before SSH settings, and both before the dialog closes.
        saveSettings();
        saveSshSettings();
        super.okPressed();
    }

    private void saveSettings() {
        sslPanel.commitChanges();
        char[] sslPassword = applyFormValues(connection);
        // Only a non-empty password counts; a null or empty one stores an empty holder for the
        // certificate key.
        boolean hasClientCertPassword = sslPassword != null && sslPassword.length > 0;
        SslSettings.INSTANCE.save(connection.getId(), new ConnectionOptions(connection));
        // The holder gets a clone, so wiping sslPassword with spaces afterwards leaves the stored
        // copy intact.
        ConnectionPasswordStore.INSTANCE.setSSLClientCertPassword(connection.getCertKey(),
                hasClientCertPassword
                        ? new t3.utils.security.password.PasswordHolder(sslPassword.clone())
                        : new t3.utils.security.password.PasswordHolder());

        if (sslPassword != null) {
            // The form's password array is overwritten once it has been saved.
            Arrays.fill(sslPassword, ' ');
        }
    }

    /**
     * Shared by Test and OK. It returns the raw password array so the caller can wipe it.
     */
    private char[] applyFormValues(ConnectionConfig target) {
        target.setSslEnabled(sslPanel.isSslEnabled());
        target.setRootCaPath(sslPanel.getRootCa());
        target.setClientCertPath(sslPanel.getClientCert());
        target.setSslContext(sslPanel.getVerifyMode());
        target.setClientKeyPath(sslPanel.getKey());
        target.setCipher(sslPanel.getCipher());
        target.setTlsProtocol(sslPanel.getProtocol());
        char[] sslPassword = sslPanel.getPassword();
        // The flag argument is true only for a non-empty password.
        target.setKeyPassword(sslPassword, sslPassword != null && sslPassword.length > 0, false);
        return sslPassword;
    }

    private void saveSshSettings() {
        sshPanel.commitChanges();
        // The committed config is set on the connection and saved under its id.
        SshConfig sshConfig = sshPanel.getSshSettings();
        connection.setSshConfig(sshConfig);
        SshSettings.INSTANCE.save(connection.getId(), sshConfig);
    }

}
