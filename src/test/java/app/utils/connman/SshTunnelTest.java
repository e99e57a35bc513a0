package app.utils.connman;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import t3.utils.connman.hosts.Server;
import t3.utils.security.password.PasswordHolder;
import t3.utils.ssh.SshConfig;
import t3.utils.tree.ProjectNode;

/**
 * Job 5, SSH: saved connections that reach the MongoDB stand-in through an SSH tunnel (an
 * in-process SSH server on 127.0.0.1 with password sign-in and TCP forwarding), opened from the
 * main window behind the licence check.
 */
class SshTunnelTest {

    /**
     * Counts calls to the forwarding filter's canConnect, one per forwarded channel the SSH server
     * allows; it is never reset, so the check only asks for more than zero.
     */
    private static final AtomicInteger FORWARDED = new AtomicInteger();
    private static StandInWindow w;
    private static SshServer sshd;

    /** Answers the prompts of a connect: the SSH password, the host key, a failure message. */
    private static final Consumer<Shell> ANSWER = s -> {
        // Dispatches on the dialog title, so the same handler can be given once for each dialog a
        // connect may show, whatever order the prompts come in.
        switch (s.getText()) {
            case "SSH authentication required" -> {
                // The password field is the Text whose style has the SWT.PASSWORD bit; "secret" is
                // the only password the server's authenticator accepts.
                StandInWindow.find(s, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0).setText("secret");
                StandInWindow.press(s, "OK");
            }
            case "SSH Host Verification" -> StandInWindow.press(s, "Connect");
            case "Connection failed" -> StandInWindow.press(s, "OK");
            default -> {
                // the progress dialog closes itself
            }
        }
    };

    @BeforeAll
    static void start() throws Exception {
        w = StandInWindow.openInTempHome();
        // MongoDB creates a database on its first write, so this insert is what makes "shop" show
        // up in the connection's tree later.
        w.connection.getDatabase("shop").getCollection("orders").insertOne(new Document("item", "pen"));
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port; sshd.getPort() is read after start to learn which
        // one was bound.
        sshd.setPort(0);
        // The host key is generated for this server, so the client has never seen it and has to
        // ask for host verification.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only user "tunnel" with password "secret" signs in, so the connection saved with "wrong"
        // fails with an authentication error.
        sshd.setPasswordAuthenticator((user, password, session) -> "tunnel".equals(user) && "secret".equals(password));
        sshd.setForwardingFilter(new AcceptAllForwardingFilter() {
            @Override
            public boolean canConnect(Type type, SshdSocketAddress address, Session session) {
                FORWARDED.incrementAndGet();
                return true;
            }
        });
        sshd.start();
    }

    @AfterAll
    static void stop() throws Exception {
        sshd.stop(true);
        w.close();
    }

    /** A saved connection to the stand-in through the SSH server; the password is kept in memory only. */
    private static ConnectionConfig viaSsh(String name, String password) {
        // The new connection is placed under the root item of the connection store.
        ConnectionConfig config = ConnectionStore.newConnection(ConnectionStore.getInstance().getRootItem().getId());
        config.setName(name);
        config.setStandaloneServer(new Server("127.0.0.1", w.server.getPort()));
        // A 3000 ms server selection timeout keeps a failed connect from hanging the test for
        // long.
        config.setServerSelectionTimeout(3000);
        SshConfig ssh = new SshConfig();
        ssh.setUseSsh(true);
        ssh.setHost("127.0.0.1");
        ssh.setPort(sshd.getPort());
        ssh.setUsername("tunnel");
        // A null password leaves the holder empty so the program must prompt for it; a given
        // password is held in memory and no prompt is expected.
        ssh.setPassword(new PasswordHolder(password == null ? null : password.toCharArray()));
        config.setSshConfig(ssh);
        // Saving writes the connection to the settings file, which the first test reads back with
        // a fresh manager.
        ConnectionManager.getInstance().save(config);
        return config;
    }

    /**
     * From the Connection Manager: the SSH password (not saved) and the unknown host key are asked
     * for, the databases show through the tunnel, and closing the connection closes the tunnel.
     */
    @Test
    void connectThroughSshTunnelFromConnectionManager() {
        ConnectionConfig config = viaSsh("Through SSH", null);
        // A new ConnectionManager on the same settings file checks what was written to disk, not
        // the in-memory copy.
        ConnectionConfig reloaded = new ConnectionManager(app.utils.AppDirectories.resolveRoamingDirFile("connections.settings"))
                .getConnection(config.getId());
        assertTrue(reloaded.getSshSettings().isUseSsh() && reloaded.getSshSettings().getPort() == sshd.getPort(),
                "the SSH settings were not saved with the connection");
        ConnectionEditorHost window = new ConnectionEditorHost(w.shell);
        try {
            window.setPreselected(config);
            window.setBlockOnOpen(false);
            window.open();
            // Waits up to 5 s for the preselected connection to become the open target before OK
            // is pressed.
            w.waitFor(() -> window.getOpenTarget() != null, 5000);
            List<String> seen = w.withDialogs(() -> {
                window.okPressed();
                w.waitFor(() -> window.getConnection() != null, 20000);
            }, ANSWER, ANSWER, ANSWER, ANSWER);
            Connection connection = window.getConnection();
            assertNotNull(connection, "no connection through the SSH tunnel; dialogs: " + seen);
            assertTrue(seen.stream().anyMatch(s -> s.startsWith("SSH authentication required")), "no password prompt: " + seen);
            assertTrue(seen.stream().anyMatch(s -> s.startsWith("SSH Host Verification")), "no host key prompt: " + seen);
            assertNotNull(ProjectNode.wrap(connection).findDatabase("shop"), "the server's database is not in its tree");
            assertTrue(FORWARDED.get() > 0, "the driver did not go through the SSH server");
            connection.close();
            // Closing the connection must also end the SSH session within 5 s.
            assertTrue(w.waitFor(() -> sshd.getActiveSessions().isEmpty(), 5000), "the SSH session outlived the connection");
        } finally {
            // getShell() is null once the window has closed itself, and close is only called while
            // it is still open.
            if (window.getShell() != null) {
                window.close();
            }
        }
    }

    /** From the main window: a wrong SSH password ends in the code's message, and no connection. */
    @Test
    void wrongSshPasswordReportsCouldNotConnect() {
        ConnectionConfig config = viaSsh("Wrong SSH password", "wrong");
        // connect returns null on failure; the two handlers answer the failure message and any
        // progress dialog.
        List<String> seen = w.withDialogs(() -> assertNull(w.app.connect(config, true, ConnectionOperation.CONNECT)),
                ANSWER, ANSWER);
        assertTrue(seen.stream().anyMatch(s -> s.startsWith("Connection failed")
                && s.contains("| Could not connect to Wrong SSH password") && s.contains("Auth fail")), "no failure message: " + seen);
        // The connection already holds a password, so no prompt may appear even though that
        // password is rejected.
        assertFalse(seen.stream().anyMatch(s -> s.startsWith("SSH authentication required")),
                "asked for a password the connection holds: " + seen);
    }
}
