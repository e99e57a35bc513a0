/*
 * Opens an SSH session with JSch and forwards a free loopback port to the MongoDB server, so the
 * driver connects to getLocalServer instead of to the server itself. open runs the steps in a
 * fixed order: it picks the local port, gets any missing secret from the callback, sets up the
 * identity or password, host-key checking and proxy, connects, and then starts forwarding. Host
 * keys are judged by a wrapper repository backed by a static cache that all tunnels share; close
 * disconnects the session, which ends the forwarding.
 */
package app.utils.connman;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.pmw.tinylog.Logger;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import t3.eldanex.gui.connect.cache.HostKeyCache;
import t3.utils.connman.hosts.Server;
import t3.utils.security.password.PasswordHolder;
import t3.utils.ssh.PortForwardingConfig;
import t3.utils.ssh.SshConfig;

/**
 * The SSH tunnel of an open connection: an SSH session to the SSH server of the connection's
 * {@link SshConfig} (through the connection's proxy, if any) that forwards a local port to the
 * MongoDB server behind it. A password or passphrase the config does not hold and a host key not
 * accepted yet in this session are asked for through the {@link ConnectionCallback}; without a
 * callback an unknown host key is refused.
 */
final class SshTunnel implements Closeable {

    /** The SSH host keys the user accepted in this session. */
    private static final HostKeyCache HOST_KEYS = new HostKeyCache();

    /**
     * The connected session owns the port forwarding, so disconnecting it closes the tunnel.
     */
    private final Session session;
    private final PortForwardingConfig forwarding;

    private SshTunnel(Session session, PortForwardingConfig forwarding) {
        this.session = session;
        this.forwarding = forwarding;
    }

    static SshTunnel open(ConnectionConfig config, Server server, ConnectionCallback callback) throws Exception {
        if (server == null) {
            throw new IllegalArgumentException("An SSH tunnel needs the host and port of the MongoDB server");
        }
        SshConfig ssh = config.getSshSettings();
        boolean key = ssh.isPrivateKeyAuth();
        PortForwardingConfig forwarding;
        // Binding port 0 on the loopback address lets the OS choose a free port; the socket is
        // closed at once so that JSch can bind the same port for the forwarding below.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            forwarding = new PortForwardingConfig("127.0.0.1", free.getLocalPort(), server.getHost(), server.getPort());
        }
        // Held in an AtomicReference because the credentials sink may replace the user name from a
        // lambda.
        AtomicReference<String> user = new AtomicReference<>(ssh.getUsername());
        // Key authentication uses the key's passphrase, and password authentication uses the SSH
        // password.
        PasswordHolder secret = key ? ssh.getPassphraseSecret() : ssh.getPasswordSecret();
        // Asks only when the secret is needed (password auth, or key auth with the passphrase
        // option set), is not already held and a callback exists; otherwise the connection goes on
        // with what the config holds.
        if ((!key || ssh.isUsePrivateKeyPassword()) && !secret.isSet() && callback != null) {
            AtomicReference<char[]> typed = new AtomicReference<>();
            CredentialsRequest request = new CredentialsRequest("SSH authentication required", "Please enter "
                    + (key ? "the passphrase of " + ssh.getPrivateKeyPath() : "the SSH password of " + ssh.getHost())
                    + " for " + config.getDisplayName() + ".", config,
                    key ? AuthenticationMode.SSH_PRIVATE_KEY : AuthenticationMode.SSH_USER_AND_PASSWORD);
            // The first lambda stores a clone of the typed characters and the second replaces the
            // user name.
            if (callback.requestCredentials(request, new CredentialsSink(p -> typed.set(p.clone()), user::set))) {
                throw new JSchException("SSH authentication was cancelled");
            }
            secret = new PasswordHolder(typed.get());
        }
        JSch jsch = new JSch();
        if (key) {
            // The passphrase goes to JSch as UTF-8 bytes; null means the key is loaded without
            // one.
            jsch.addIdentity(ssh.getPrivateKeyPath(),
                    secret.isSet() ? secret.map(c -> new String(c).getBytes(StandardCharsets.UTF_8)) : (byte[]) null);
        }
        Session session = jsch.getSession(user.get(), ssh.getHost(), ssh.getPort());
        if (!key && secret.isSet()) {
            session.setPassword(secret.<String>map(String::new));
        }
        // Restricting JSch to one method keeps it from trying the other kind of authentication.
        session.setConfig("PreferredAuthentications", key ? "publickey" : "password");
        // With strict checking, JSch refuses unknown or changed host keys instead of adding them,
        // so the decision rests with the repository below.
        session.setConfig("StrictHostKeyChecking", "yes");
        session.setHostKeyRepository(hostKeys(jsch, ssh, forwarding, callback));
        Proxy proxy = config.getProxySettings().resolve(ssh.getHost(), ssh.getPort());
        // A direct proxy has no address, so the instanceof test fails and the session connects
        // directly; SOCKS uses ProxySOCKS5 and any other type uses ProxyHTTP.
        if (proxy.address() instanceof InetSocketAddress address) {
            session.setProxy(proxy.type() == Proxy.Type.SOCKS ? new ProxySOCKS5(address.getHostString(), address.getPort())
                    : new ProxyHTTP(address.getHostString(), address.getPort()));
        }
        session.connect(config.getConnectTimeout());
        try {
            session.setPortForwardingL(forwarding.localHost(), forwarding.localPort(), forwarding.remoteHost(), forwarding.remotePort());
        } catch (JSchException e) {
            session.disconnect();
            throw e;
        }
        Logger.info("SSH tunnel {} via {}@{}:{}", forwarding, user.get(), ssh.getHost(), ssh.getPort());
        return new SshTunnel(session, forwarding);
    }

    /**
     * Trusts the key the SSH server presents if the user accepted it before in this session;
     * otherwise asks the callback (SshPromptDialog) and remembers the key the user accepts.
     */
    private static HostKeyRepository hostKeys(JSch jsch, SshConfig ssh, PortForwardingConfig forwarding,
            ConnectionCallback callback) {
        // This is JSch's own repository; every method except check delegates to it, so only check
        // decides trust.
        HostKeyRepository known = jsch.getHostKeyRepository();
        String host = ssh.getHost();
        int port = ssh.getPort();
        return new HostKeyRepository() {
            @Override
            public int check(String alias, byte[] key) {
                try {
                    // Records the fingerprint of the presented key in the shared cache; a key that
                    // JSch cannot fingerprint is reported as not included, and so it is refused.
                    HOST_KEYS.setPresentedKey(host, port, new HostKey(alias, key).getFingerPrint(jsch));
                } catch (JSchException e) {
                    return NOT_INCLUDED;
                }
                // A key equal to the one accepted earlier for this host and port passes without
                // asking; otherwise the callback decides, and its accept consumer stores the
                // fingerprint the user accepts.
                if (HOST_KEYS.getPresentedKey(host, port).equals(HOST_KEYS.getAcceptedKey(host, port))
                        || callback != null && !callback.requestSshConfirmation(ssh, forwarding, HOST_KEYS,
                                accepted -> HOST_KEYS.accept(host, port, (String) accepted))) {
                    return OK;
                }
                // A refused key reports NOT_INCLUDED when nothing was ever accepted for this host
                // and port, and CHANGED when a different key was, so JSch can tell a new host from
                // a changed key.
                return HOST_KEYS.getAcceptedKey(host, port) == null ? NOT_INCLUDED : CHANGED;
            }

            @Override
            public void add(HostKey hostkey, UserInfo ui) {
                known.add(hostkey, ui);
            }

            @Override
            public void remove(String alias, String type) {
                known.remove(alias, type);
            }

            @Override
            public void remove(String alias, String type, byte[] key) {
                known.remove(alias, type, key);
            }

            @Override
            public String getKnownHostsRepositoryID() {
                return known.getKnownHostsRepositoryID();
            }

            @Override
            public HostKey[] getHostKey() {
                return known.getHostKey();
            }

            @Override
            public HostKey[] getHostKey(String alias, String type) {
                return known.getHostKey(alias, type);
            }
        };
    }

    /** Where the driver connects to reach the MongoDB server: the local end of the tunnel. */
    Server getLocalServer() {
        return new Server(forwarding.localHost(), forwarding.localPort());
    }

    @Override
    public void close() {
        session.disconnect();
    }
}
