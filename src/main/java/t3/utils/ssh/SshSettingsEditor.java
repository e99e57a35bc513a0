/*
 * Declares the contract of an SSH settings page as an abstract SWT composite. A caller passes a
 * config in with setConfig, calls commitChanges, then reads the result from getSshSettings.
 */
package t3.utils.ssh;

import org.eclipse.swt.widgets.Composite;

/**
 * The SSH page of the SSL/SSH override dialog of a managed connection: shows an SSH config and
 * gives back the edited one.
 */
public abstract class SshSettingsEditor extends Composite {

    protected SshSettingsEditor(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * Shows the config.
     */
    public abstract void setConfig(SshConfig config);

    /**
     * Takes over the pending edits of the widgets.
     */
    public abstract void commitChanges();

    /**
     * The SSH settings as edited (after {@link #commitChanges()}).
     */
    public abstract SshConfig getSshSettings();
}
