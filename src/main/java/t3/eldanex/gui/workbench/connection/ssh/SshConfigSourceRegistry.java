/*
 * Holds the only SSH config source, LOCAL, which looks the saved connection up in the
 * ConnectionManager singleton and wraps its SSH settings in a new SshConfig. getAvailable always
 * returns LOCAL, never an empty Optional.
 */
package t3.eldanex.gui.workbench.connection.ssh;

import java.util.Optional;
import java.util.UUID;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.utils.ssh.SshConfig;

/**
 * The SSH config sources available: the local source, the SSH settings saved with the connection.
 */
public final class SshConfigSourceRegistry {

    /**
     * The SSH settings saved with the connection.
     */
    public static final SshConfigSource LOCAL = new SshConfigSource() {
        @Override
        public String getName() {
            return "Local SSH settings";
        }

        @Override
        public SshConfig getSettings(UUID connectionId) {
            ConnectionConfig config = ConnectionManager.getInstance().getConnection(connectionId);
            // An unknown id still produces a new SshConfig, built from null, so the result is
            // never null; each call builds a new object for the caller to change.
            return new SshConfig(config == null ? null : config.getSshSettings());
        }
    };

    /**
     * Private so the registry is only used through its static members.
     */
    private SshConfigSourceRegistry() {
    }

    /**
     * The source to use.
     */
    public static Optional<SshConfigSource> getAvailable() {
        return Optional.of(LOCAL);
    }
}
