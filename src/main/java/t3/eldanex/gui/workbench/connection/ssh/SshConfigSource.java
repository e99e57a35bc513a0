package t3.eldanex.gui.workbench.connection.ssh;

import java.util.UUID;

import t3.utils.ssh.SshConfig;

/**
 * Where the SSH settings of managed connections come from.
 */
public interface SshConfigSource {

    /**
     * A name for the source, shown and logged.
     */
    String getName();

    /**
     * The SSH settings of the connection (a copy the caller may change); never null.
     */
    SshConfig getSettings(UUID connectionId);
}
