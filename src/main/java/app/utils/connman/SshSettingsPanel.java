/*
 * Shows an SshConfig in an SshPanel that fills this composite and keeps the last committed config
 * for the dialog to read. The constructor and setConfig load a config into the panel,
 * commitChanges copies the panel's fields back, getSshSettings returns what was last loaded or
 * committed, and refresh reloads that config, dropping any edits made since.
 */
package app.utils.connman;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.workbench.connection.ssh.SshConfigSource;
import t3.utils.ssh.ManagedSshSettings;
import t3.utils.ssh.SshConfig;
import t3.utils.ssh.SshPanel;
import t3.utils.ssh.SshSettingsEditor;

/**
 * The SSH page of the SSL/SSH override dialog: the SSH fields, filled from an SSH config source
 * for the connection being edited; {@link #refresh()} shows the current settings again.
 */
class SshSettingsPanel extends SshSettingsEditor implements ManagedSshSettings {

    final ConnectionSslSshDialog dialog;
    private final SshConfigSource source;
    private final String settingsId;
    private final SshPanel panel;
    private SshConfig config;

    SshSettingsPanel(ConnectionSslSshDialog dialog, Composite parent, SshConfigSource source, SshConfig settings,
            String settingsId) {
        super(parent, SWT.NONE);
        this.dialog = dialog;
        this.source = source;
        this.settingsId = settingsId;
        setLayout(new FillLayout());
        panel = new SshPanel(this);
        // A null config becomes a fresh SshConfig, so the panel always loads a non-null config
        // here, as setConfig does too.
        config = settings == null ? new SshConfig() : settings;
        panel.load(config);
    }

    @Override
    public void setConfig(SshConfig sshConfig) {
        config = sshConfig == null ? new SshConfig() : sshConfig;
        panel.load(config);
    }

    @Override
    public void commitChanges() {
        try {
            panel.commitFields();
            config = panel.getCurrentSettings();
        } catch (Exception e) {
            Logger.debug("SSH settings of {} not committed: {}", settingsId, e.getMessage());
        }
    }

    @Override
    public SshConfig getSshSettings() {
        return config;
    }

    @Override
    public void refresh() {
        panel.load(config);
    }

    @Override
    public SshConfigSource getConnection() {
        return source;
    }
}
