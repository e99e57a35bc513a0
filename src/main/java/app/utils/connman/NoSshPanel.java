package app.utils.connman;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.ssh.SshConfig;
import t3.utils.ssh.SshSettingsEditor;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The SSH page when no SSH config source is available: says so and keeps the connection's SSH
 * settings unchanged.
 */
class NoSshPanel extends SshSettingsEditor {

    final ConnectionSslSshDialog dialog;
    private SshConfig config = new SshConfig();

    NoSshPanel(ConnectionSslSshDialog dialog, Composite parent) {
        super(parent, SWT.NONE);
        this.dialog = dialog;
        setLayout(GridLayoutBuilder.swtDefaults().margins(10, 10).create());
        Label label = new Label(this, SWT.WRAP);
        label.setText("SSH settings cannot be changed for this connection.");
        setEnabled(false);
    }

    @Override
    public void setConfig(SshConfig sshConfig) {
        config = sshConfig == null ? new SshConfig() : sshConfig;
    }

    @Override
    public void commitChanges() {
        // nothing is edited here
    }

    @Override
    public SshConfig getSshSettings() {
        return config;
    }
}
