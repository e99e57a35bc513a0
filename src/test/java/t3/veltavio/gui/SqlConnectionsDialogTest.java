/*
 * Opens the SQL connections manager and runs a full add, test and delete cycle against the shared
 * PostgreSQL server. withDialogs gets one handler per dialog, in the order the dialogs appear: the
 * manager, the edit dialog opened by New..., the error and info replies of the two connection
 * tests, and the delete confirmation. The handlers record the message texts, the table rows and
 * the store size after adding. The assertions compare these with the store size taken before.
 */
package t3.veltavio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import t3.veltavio.config.SqlConnection;
import t3.veltavio.config.SqlConnectionStore;
import testsupport.Postgres;

/**
 * Issue 16, job 1: File &gt; Manage SQL Connections: a new connection is tested (a wrong password
 * is refused with the server's reason, the right one connects), saved, and deleted again.
 */
class SqlConnectionsDialogTest {

    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void open() throws Exception {
        w = StandInWindow.openInTempHome();
    }

    @Test
    void addTestAndDeleteASqlConnection() {
        Postgres server = Postgres.get();
        // Taken first so the counts below are relative to connections that earlier tests may have
        // saved.
        int before = SqlConnectionStore.getInstance().getConnections().size();
        List<String> messages = new ArrayList<>();
        List<String> listed = new ArrayList<>();
        int[] afterAdd = {-1};

        w.withDialogs(w.window.getMongoApp()::manageSqlConnections, manage -> {
            // New... opens the edit dialog, and press returns only after the edit handler has
            // pressed OK, so the size read next already counts the saved connection.
            StandInWindow.press(manage, "New...");
            afterAdd[0] = SqlConnectionStore.getInstance().getConnections().size();
            Table table = StandInWindow.find(manage, Table.class, x -> true);
            for (int i = 0; i < table.getItemCount(); i++) {
                listed.add(table.getItem(i).getText(0) + " | " + table.getItem(i).getText(1));
            }
            // Delete brings up the confirmation that the last handler answers with OK, taking the
            // store back to its starting size.
            StandInWindow.press(manage, "Delete");
            StandInWindow.press(manage, "Close");
        }, edit -> {
            StandInWindow.after(edit, "Name:", Text.class).setText("pg test");
            StandInWindow.after(edit, "JDBC URL:", Text.class).setText(server.url("postgres"));
            StandInWindow.after(edit, "User:", Text.class).setText(Postgres.USER);
            Text password = StandInWindow.after(edit, "Password:", Text.class);
            password.setText("wrong");
            // The wrong password is tested first, so its error comes first in messages, ahead of
            // the success from the right one.
            StandInWindow.press(edit, "Test Connection");
            password.setText(Postgres.PASSWORD);
            StandInWindow.press(edit, "Test Connection");
            StandInWindow.press(edit, "OK");
        }, error -> {
            messages.add(StandInWindow.describe(error));
            // Closed directly, so the handler does not depend on the dialog's button labels.
            error.close();
        }, info -> {
            messages.add(StandInWindow.describe(info));
            info.close();
        }, confirm -> StandInWindow.press(confirm, "OK"));

        // Exactly two messages: one per Test Connection press.
        assertEquals(2, messages.size(), messages.toString());
        assertTrue(messages.get(0).contains("Could not connect to " + server.url("postgres")), messages.get(0));
        assertTrue(messages.get(0).contains("password authentication failed"), messages.get(0));
        assertTrue(messages.get(1).contains("Connected to PostgreSQL"), messages.get(1));
        assertEquals(before + 1, afterAdd[0]);
        assertTrue(listed.contains("pg test | " + server.url("postgres")), listed.toString());
        assertEquals(before, SqlConnectionStore.getInstance().getConnections().size());
    }
}
