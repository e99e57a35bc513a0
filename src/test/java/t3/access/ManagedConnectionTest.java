package t3.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.eldanex.gui.StandInWindow;
import app.utils.connman.Connection;
import app.utils.FeatureFlag;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionEditorHost;
import app.utils.connman.ConnectionOperation;
import standin.access.AccessManagerStandIn;
import t3.common.auth.model.AuthToken;

/**
 * Issue 28, job 2: a centrally managed connection from the Access Manager stand-in connects to MongoDB; its SSL/SSH
 * settings are overridden and restored from the Connection Manager.
 */
class ManagedConnectionTest {

    @BeforeAll
    static void tempHome() throws Exception {
        // the edition of the program with the Access Manager
        System.setProperty("3t.featureFlags", "accessManager=true");
        FeatureFlag.init();
        StandInWindow.useTempHome();
    }

    /** The account administrator's side: what the stand-in is sent (not the program's). */
    private static JsonObject post(String url, String token, JsonObject body) throws Exception {
        // Each call builds a new HttpClient and sends the JSON body with the token as a bearer
        // credential.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "Bearer " + token).POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build(), HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Signs in with a session the test sets up and loads the connections of an account that the
     * Access Manager stand-in holds: one managed connection to the MongoDB stand-in.
     */
    private static ConnectionConfig signInWithManagedConnection(AccessManagerStandIn access, StandInWindow w)
            throws Exception {
        String jwt = JWT.create().withSubject("ada").withClaim("email", "ada@example.org")
                .withExpiresAt(Instant.now().plusSeconds(3600)).sign(Algorithm.HMAC256("test-session"));
        access.sessions().register(jwt, "ada@example.org", "Ada");
        JsonObject account = new JsonObject();
        account.addProperty("name", "Team");
        String accountId = post(access.getUrl() + "/api/v1/accounts", jwt, account).get("id").getAsString();
        JsonObject managed = new JsonObject();
        managed.addProperty("name", "Shop (managed)");
        managed.addProperty("uri", w.server.getUri());
        managed.addProperty("readOnly", true);
        managed.addProperty("enabled", true);
        post(access.getUrl() + "/api/v1/accounts/" + accountId + "/connections", jwt, managed);

        SessionManager.getInstance().setToken(new AuthToken(jwt, "refresh", 3600));
        AccessManager.getInstance().configure(true, access.getUrl());
        AccessManager.getInstance().loadConnections();
        // The first item is the only account and its first child is the only managed connection;
        // an empty list throws here.
        return AccessManager.getInstance().getConnections().getItems().get(0).getChildren().get(0);
    }

    @Test
    void managedConnectionLoadsAndConnectsToTheMongoStandIn() throws Exception {
        try (AccessManagerStandIn access = AccessManagerStandIn.start(0); StandInWindow w = StandInWindow.open()) {
            try {
                ConnectionConfig config = signInWithManagedConnection(access, w);
                assertEquals(1, AccessManager.getInstance().getConnections().getItems().size());
                assertEquals("Shop (managed)", config.getName());
                assertTrue(config.isReadOnly());

                Connection connection = w.app.connect(config, true, ConnectionOperation.CONNECT);
                // Pumps pending UI events so work queued by the connect finishes before the check.
                w.pump();
                try {
                    assertTrue(connection != null && connection.isConnected(), "connected to the MongoDB stand-in");
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                }
            } finally {
                // Clears the shared session so the next test starts signed out, even if an
                // assertion failed.
                SessionManager.getInstance().setToken(null);
            }
        }
    }

    /** Right-click > Edit... on the entry selected in the Connection Manager's tree. */
    private static void editSelected(Shell manager) {
        Menu menu = StandInWindow.find(manager, Tree.class, t -> true).getMenu();
        // Sends Show first so the menu's show listeners can set up its items and their enabled
        // state before they are read.
        menu.notifyListeners(SWT.Show, new Event());
        // Item texts carry the & mnemonic marker, so "Edit..." is matched as "&Edit".
        MenuItem edit = Arrays.stream(menu.getItems()).filter(i -> i.getText().startsWith("&Edit")).findFirst()
                .orElseThrow();
        assertTrue(edit.isEnabled(), "Edit... is disabled on the managed connection");
        edit.notifyListeners(SWT.Selection, new Event());
    }

    /** The text field that follows the label in its row. */
    private static Text fieldAfter(Shell dialog, String label) {
        Label found = StandInWindow.find(dialog, Label.class, l -> l.getText().equals(label));
        List<Control> row = Arrays.asList(found.getParent().getChildren());
        // The field is the sibling right after the label among its parent's children; if it is not
        // a Text the cast throws.
        return (Text) row.get(row.indexOf(found) + 1);
    }

    /** In the Connection Manager: SSL and SSH overridden on a managed connection, then the server's settings restored. */
    @Test
    void sslSshOverrideOnManagedConnectionThenRestoreServerSettings() throws Exception {
        try (AccessManagerStandIn access = AccessManagerStandIn.start(0); StandInWindow w = StandInWindow.open()) {
            ConnectionEditorHost manager = new ConnectionEditorHost(w.shell);
            try {
                ConnectionConfig config = signInWithManagedConnection(access, w);
                // The server's settings start with SSL off, so switching it on below is visibly an
                // override.
                assertFalse(config.isSslEnabled());
                manager.setPreselected(config);
                manager.setBlockOnOpen(false);
                manager.open();
                Tree tree = StandInWindow.find(manager.getShell(), Tree.class, t -> true);
                // Waits up to 10 s for the preselected managed connection to be selected in the
                // tree.
                assertTrue(w.waitFor(() -> tree.getSelectionCount() == 1, 10_000), "the managed connection is not listed");
                assertEquals("Shop (managed)", tree.getSelection()[0].getText());

                List<String> seen = w.withDialogs(() -> editSelected(manager.getShell()), dialog -> {
                    // Pressing a checkbox toggles it, which here turns SSL and the SSH tunnel on.
                    StandInWindow.press(dialog, "Use SSL protocol to connect");
                    StandInWindow.press(dialog, "Connect via SSH tunnel");
                    fieldAfter(dialog, "SSH address:").setText("127.0.0.1");
                    StandInWindow.press(dialog, "OK");
                });
                assertTrue(seen.get(0).startsWith("Edit SSL/SSH: Shop (managed)"), seen.toString());
                AccessManager.getInstance().loadConnections();
                ConnectionConfig overridden = AccessManager.getInstance().findConnection(config.getId()).orElseThrow();
                assertTrue(overridden.isSslEnabled(), "the SSL override is lost when the connections are loaded again");
                assertEquals("127.0.0.1", overridden.getSshSettings().getHost(), "the SSH override is lost");

                // The second edit raises two dialogs: the editor, where Restore server settings is
                // pressed, and a confirmation answered with Restore.
                seen = w.withDialogs(() -> editSelected(manager.getShell()),
                        dialog -> StandInWindow.press(dialog, "Restore server settings"),
                        confirm -> StandInWindow.press(confirm, "Restore"));
                assertEquals(2, seen.size(), seen.toString());
                assertFalse(SslSettings.INSTANCE.hasOverride(config.getId()) || SshSettings.INSTANCE.hasOverride(config.getId()),
                        "an override is still stored");
                ConnectionConfig restored = AccessManager.getInstance().findConnection(config.getId()).orElseThrow();
                // Restored means SSL is off and SSH is either absent or not in use.
                assertFalse(restored.isSslEnabled() || restored.getSshSettings() != null && restored.getSshSettings().isUseSsh(),
                        "the server's settings were not restored");
            } finally {
                SessionManager.getInstance().setToken(null);
                // The manager window is only closed if it is still open.
                if (manager.getShell() != null) {
                    manager.close();
                }
            }
        }
    }
}
