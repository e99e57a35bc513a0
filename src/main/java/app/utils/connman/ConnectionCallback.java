package app.utils.connman;

import java.util.function.Consumer;

import t3.eldanex.gui.connect.cache.HostKeyCache;
import t3.utils.ssh.PortForwardingConfig;
import t3.utils.ssh.SshConfig;

/**
 * Asks the user while a connection is being opened: for credentials that are not stored, and
 * whether to trust an SSH server's host key. Both return true when the user cancelled.
 */
public interface ConnectionCallback {

    /**
     * Asks for the credentials the request describes and hands them to the sink; true when the
     * user cancelled.
     */
    boolean requestCredentials(CredentialsRequest request, CredentialsSink sink);

    /**
     * Asks whether to connect to the SSH server of the config (its host key is unknown or
     * changed); the accepted key goes to the cache consumer. True when the user cancelled.
     */
    boolean requestSshConfirmation(SshConfig config, PortForwardingConfig forwardedPortConfig,
            HostKeyCache cachedHostKeys, Consumer cache);
}
