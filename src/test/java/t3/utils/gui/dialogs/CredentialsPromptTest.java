/*
 * Checks that connecting with a user whose password is not stored opens an authentication prompt.
 * It covers a connection config and then a saved SQL connection. Each test opens a StandInWindow
 * in try-with-resources and runs the connect call inside withDialogs. A handler answers each
 * dialog that appears, and withDialogs returns one text per dialog shown, which the assertions
 * read. Results leave the lambdas through one-element arrays, because a lambda can only capture
 * effectively final locals.
 */
package t3.utils.gui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionOperation;
import t3.veltavio.client.SqlClient;
import t3.veltavio.config.SqlConnection;
import t3.veltavio.config.SqlConnectionStore;
import testsupport.Postgres;

/**
 * Issue 26, job 8: connecting with a user whose password is not stored asks for it in the
 * credentials prompt (CredentialsDialog through DialogCredentialProvider).
 */
class CredentialsPromptTest {

    @BeforeAll
    static void tempHome() throws Exception {
        // Runs once, before any StandInWindow.open in this class, so every window opened by the
        // tests comes after it.
        StandInWindow.useTempHome();
    }

    @Test
    void missingPasswordIsAskedForAndCancelConnectsNothing() {
        try (StandInWindow w = StandInWindow.open()) {
            ConnectionConfig config = StandInWindow.config(w.server);
            config.setUser("ada");
            String[] userShown = new String[1];
            // The slot starts as a non-null marker, so a null afterwards proves connect really ran
            // and returned null rather than the lambda never running.
            Object[] connected = {"not asked"};
            List<String> seen = w.withDialogs(() -> connected[0] = w.app.connect(config, true, ConnectionOperation.CONNECT),
                    dialog -> {
                        // The user field is found as the Text without the SWT.PASSWORD style bit,
                        // so it cannot be mixed up with the masked password field.
                        userShown[0] = StandInWindow.find(dialog, Text.class, t -> (t.getStyle() & SWT.PASSWORD) == 0).getText();
                        StandInWindow.press(dialog, "Cancel");
                    });
            // Exactly one dialog must appear; a second one would mean something more was shown
            // after Cancel.
            assertTrue(seen.size() == 1 && seen.get(0).startsWith("Authentication required"), "asked: " + seen);
            assertTrue(seen.get(0).contains("Password (it will not be stored):"), seen.get(0));
            assertEquals("ada", userShown[0], "the user name is filled in");
            assertNull(connected[0], "cancelled: no connection");

            // A second connect on the same config must prompt again because the cancel stored
            // nothing. Typing into the field with the SWT.PASSWORD bit and pressing OK must leave
            // a password on the config, while connect's result is not checked.
            w.withDialogs(() -> w.app.connect(config, true, ConnectionOperation.CONNECT), dialog -> {
                StandInWindow.find(dialog, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0).setText("s3cret");
                StandInWindow.press(dialog, "OK");
            });
            assertTrue(config.hasPassword(), "the typed password is kept for the session");
        }
    }

    /** A saved SQL connection whose password is not kept asks for it in the same prompt; the typed one connects. */
    @Test
    void sqlConnectionAsksForItsPasswordInTheCredentialsPrompt() {
        // Postgres.get skips this test through a JUnit assumption when PostgreSQL is not
        // installed, before any window is opened.
        Postgres server = Postgres.get();
        try (StandInWindow w = StandInWindow.open()) {
            // The connection is built with no password, which is what makes opening it ask for
            // one.
            SqlConnection source = new SqlConnection(null, "pg prompt", server.url("postgres"), Postgres.USER);
            SqlConnectionStore.getInstance().save(source);
            Object[] opened = {null};
            // The handler ignores any dialog whose title does not start with "Authentication
            // required". It is handed to withDialogs twice, so a second dialog can be answered
            // without failing the test.
            java.util.function.Consumer<Shell> answer = dialog -> {
                if (dialog.getText().startsWith("Authentication required")) {
                    StandInWindow.find(dialog, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0).setText(Postgres.PASSWORD);
                    StandInWindow.press(dialog, "OK");
                }
            };
            List<String> seen = w.withDialogs(() -> {
                // Either callback fills the slot; a failure is stored as text, so the instanceof
                // check below shows the reason in its message.
                w.window.openConnection(source.getId(), client -> opened[0] = client, failure -> opened[0] = "failed: " + failure);
                // Blocks inside withDialogs until a callback has fired or 15 seconds pass, so the
                // asynchronous open ends before the dialog list is returned.
                w.waitFor(() -> opened[0] != null, 15_000);
            }, answer, answer);
            assertTrue(seen.stream().anyMatch(d -> d.startsWith("Authentication required")
                    && d.contains("Password (it will not be stored):")), "asked: " + seen);
            assertTrue(opened[0] instanceof SqlClient, String.valueOf(opened[0]));
            ((SqlClient) opened[0]).close();
            // Removing the saved connection leaves the shared store as it was for later tests.
            SqlConnectionStore.getInstance().remove(source.getId());
        }
    }
}
