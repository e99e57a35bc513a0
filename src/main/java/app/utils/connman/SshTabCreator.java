/*
 * Creates the panel of the connection dialog's SSH tab and stores it in the dialog's sshSettings
 * field, so the dialog reads SSH settings from the same panel it shows.
 */
package app.utils.connman;

import java.util.function.Function;

import org.eclipse.swt.widgets.Composite;

import t3.utils.ssh.ProfileSshPanel;
import t3.utils.ssh.SshPanel;

/**
 * Builds the SSH tab of the connection dialog: the profile-aware panel when SSH profiles exist,
 * the plain one otherwise. The panel becomes the dialog's SSH settings panel.
 */
class SshTabCreator implements Function<Composite, Composite> {

    final ConnectionDialog dialog;

    SshTabCreator(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Composite apply(Composite parent) {
        SshPanel panel = dialog.sshProvider.isPresent() ? new ProfileSshPanel(parent) : new SshPanel(parent);
        // Each call replaces the stored panel with the newest one.
        dialog.sshSettings = panel;
        return panel;
    }
}
