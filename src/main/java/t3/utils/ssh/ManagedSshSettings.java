package t3.utils.ssh;

import t3.eldanex.gui.workbench.connection.ssh.SshConfigSource;

/**
 * An SSH editor whose settings come from an SSH config source (e.g. the access manager): it can
 * reload them and tells which source it shows.
 */
public interface ManagedSshSettings {

    /**
     * Reloads the shown settings from the source.
     */
    void refresh();

    /**
     * The source of the settings.
     */
    SshConfigSource getConnection();
}
