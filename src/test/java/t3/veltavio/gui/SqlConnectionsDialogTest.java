package t3.veltavio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.AppWindow;
import t3.veltavio.config.SqlConnection;
import t3.veltavio.config.SqlConnectionStore;
import testsupport.Hosts;
import testsupport.Postgres;

/**
 * Issue 16, job 1: File &gt; Manage SQL Connections: a new connection is tested (a wrong password
 * is refused with the server's reason, the right one connects), saved, and deleted again.
 */
class SqlConnectionsDialogTest {

    @Test
    void addTestAndDeleteASqlConnection() {
        Postgres server = Postgres.get();
        AppWindow window = Hosts.window();
        int before = SqlConnectionStore.getInstance().getConnections().size();
        List<String> messages = new ArrayList<>();
        List<String> listed = new ArrayList<>();
        int[] afterAdd = {-1};

        Hosts.onNextDialog(manage -> {
            Hosts.onNextDialog(edit -> {
                Hosts.after(edit, "Name:", Text.class).setText("pg test");
                Hosts.after(edit, "JDBC URL:", Text.class).setText(server.url("postgres"));
                Hosts.after(edit, "User:", Text.class).setText(Postgres.USER);
                Text password = Hosts.after(edit, "Password:", Text.class);
                password.setText("wrong");
                Hosts.onNextDialog(error -> {
                    messages.add(Hosts.texts(error));
                    error.close();
                });
                Hosts.click(Hosts.button(edit, "Test Connection"));
                password.setText(Postgres.PASSWORD);
                Hosts.onNextDialog(info -> {
                    messages.add(Hosts.texts(info));
                    info.close();
                });
                Hosts.click(Hosts.button(edit, "Test Connection"));
                Hosts.click(Hosts.button(edit, IDialogConstants.OK_LABEL));
            });
            Hosts.click(Hosts.button(manage, "New..."));
            afterAdd[0] = SqlConnectionStore.getInstance().getConnections().size();
            Table table = Hosts.find(manage, Table.class);
            for (int i = 0; i < table.getItemCount(); i++) {
                listed.add(table.getItem(i).getText(0) + " | " + table.getItem(i).getText(1));
            }
            Hosts.onNextDialog(confirm -> Hosts.click(Hosts.button(confirm, IDialogConstants.OK_LABEL)));
            Hosts.click(Hosts.button(manage, "Delete"));
            Hosts.click(Hosts.button(manage, IDialogConstants.CLOSE_LABEL));
        });
        window.getMongoApp().manageSqlConnections();
        Hosts.rethrowDriverFailures();

        assertEquals(2, messages.size(), messages.toString());
        assertTrue(messages.get(0).contains("Could not connect to " + server.url("postgres")), messages.get(0));
        assertTrue(messages.get(0).contains("password authentication failed"), messages.get(0));
        assertTrue(messages.get(1).contains("Connected to PostgreSQL"), messages.get(1));
        assertEquals(before + 1, afterAdd[0]);
        assertTrue(listed.contains("pg test | " + server.url("postgres")), listed.toString());
        assertEquals(before, SqlConnectionStore.getInstance().getConnections().size());
    }
}
