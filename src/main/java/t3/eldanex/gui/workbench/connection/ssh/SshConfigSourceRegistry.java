package t3.eldanex.gui.workbench.connection.ssh;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.utils.ssh.SshConfig;

/**
 * The SSH config sources available. The local source (the SSH settings saved with the connection,
 * with local overrides applied) is always there; others can be registered in front of it.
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
            return new SshConfig(config == null ? null : config.getSshSettings());
        }
    };

    private static final List<SshConfigSource> SOURCES = new CopyOnWriteArrayList<>(List.of(LOCAL));

    private SshConfigSourceRegistry() {
    }

    /**
     * Puts the source in front of the others.
     */
    public static void register(SshConfigSource source) {
        SOURCES.remove(source);
        SOURCES.add(0, source);
    }

    public static void unregister(SshConfigSource source) {
        if (source != LOCAL) {
            SOURCES.remove(source);
        }
    }

    /**
     * The source to use: the last one registered, the local one otherwise.
     */
    public static Optional<SshConfigSource> getAvailable() {
        return SOURCES.stream().findFirst();
    }
}
