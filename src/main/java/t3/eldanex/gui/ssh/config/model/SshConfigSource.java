/*
 * Returns the stored defaults when there are any. Otherwise it builds a new config, but only if
 * ~/.ssh exists, using the current user name and the first default key file found.
 */
package t3.eldanex.gui.ssh.config.model;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.ssh.prefs.SshPage;
import t3.utils.ssh.SshConfig;
import t3.utils.ssh.SshCredentialContainer;

/**
 * Finds the default SSH configuration the SSH preferences page starts from: the stored defaults,
 * else one built from the user's OpenSSH folder (~/.ssh with a default private key).
 */
public final class SshConfigSource {

    private static final String[] DEFAULT_KEYS = {"id_ed25519", "id_ecdsa", "id_rsa", "id_dsa"};

    private SshConfigSource() {
    }

    public static Optional<SshConfig> findConfig() {
        SshConfig stored = SshPage.getStoredDefaults();
        if (stored != null) {
            return Optional.of(stored);
        }
        Path sshDir = Paths.get(System.getProperty("user.home"), ".ssh");
        // Without the folder there is nothing to build from, so empty is returned.
        if (!Files.isDirectory(sshDir)) {
            Logger.debug("No SSH configuration found in {}", sshDir);
            return Optional.empty();
        }
        SshConfig config = new SshConfig();
        // An unset user.name gives an empty user name rather than null.
        config.setUsername(System.getProperty("user.name", ""));
        // Keys are tried in order and the first regular file wins; if ~/.ssh has only id_rsa and
        // id_dsa, id_rsa is used. When none is found, the auth mode is left as a new SshConfig has
        // it.
        for (String name : DEFAULT_KEYS) {
            Path key = sshDir.resolve(name);
            if (Files.isRegularFile(key)) {
                config.setAuthMode(SshCredentialContainer.AUTH_MODE.PRIVATE_KEY);
                config.setPrivateKeyPath(key.toString());
                break;
            }
        }
        return Optional.of(config);
    }
}
