/*
 * Answers the credential and SSH host-confirmation requests of a connection test. Each request is
 * passed unchanged to a DialogCredentialProvider made on the shell given at construction, so
 * prompts appear over that shell. The answers flow back through the request's sink or the boolean
 * return value.
 */
package app.utils.connman;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.connect.cache.HostKeyCache;
import t3.utils.gui.dialogs.DialogCredentialProvider;
import t3.utils.ssh.PortForwardingConfig;
import t3.utils.ssh.SshConfig;

/**
 * The callback of "Test Connection" in the SSL/SSH override dialog: prompts like a normal
 * connect, on the dialog's shell, while the test runs.
 */
class ConnectionTestCallback implements ConnectionCallback {

    final ConnectionSslSshDialog dialog;
    private final DialogCredentialProvider prompts;

    ConnectionTestCallback(ConnectionSslSshDialog dialog, Shell shell) {
        this.dialog = dialog;
        // The provider is made once, so every prompt of one test uses the same shell.
        this.prompts = new DialogCredentialProvider(shell);
    }

    @Override
    public boolean requestCredentials(CredentialsRequest request, CredentialsSink sink) {
        return prompts.requestCredentials(request, sink);
    }

    @Override
    public boolean requestSshConfirmation(SshConfig config, PortForwardingConfig forwardedPortConfig,
            HostKeyCache cachedHostKeys, Consumer cache) {
        // The cache consumer is handed through untouched; recording accepted host keys is up to
        // the provider.
        return prompts.requestSshConfirmation(config, forwardedPortConfig, cachedHostKeys, cache);
    }
}
