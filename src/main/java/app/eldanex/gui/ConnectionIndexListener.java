/*
 * Menu action plus the admin-command runner it shares with the server-status actions.
 * showCommandResult checks that the server's connection is open and runs the command on a daemon
 * worker thread. It formats the reply as indented JSON and hands it back to the UI thread, where
 * showJson builds the read-only text dialog. Errors are logged and shown in a dialog instead.
 */
package app.eldanex.gui;

import java.util.function.Function;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import t3.utils.connman.tree.Server;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.SwtUtils;

/**
 * File > Server Build Info > (server): runs buildInfo on that server and shows the answer.
 */
class ConnectionIndexListener extends SelectionAdapter {

    final MainMenu owner;
    final Server server;

    ConnectionIndexListener(MainMenu owner, Server server) {
        this.owner = owner;
        this.server = server;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        showCommandResult(server, "buildInfo", "Server Build Info");
    }

    /**
     * Runs an admin command on the server off the UI thread and shows the reply as relaxed JSON in a
     * read-only dialog; a failure is shown as an error.
     */
    static void showCommandResult(Server server, String command, String title) {
        Shell shell = AppWindow.getShell();
        Connection connection = server.getConnection();
        // A missing or closed connection ends here with an info message, and no thread is started.
        if (connection == null || !connection.isConnected()) {
            MessageDialogs.showInfoMessage(shell, title, "The server " + server.getLabel() + " is not connected.");
            return;
        }
        Thread worker = new Thread(() -> {
            try {
                // The command document has the command name as its key and 1 as its value, e.g.
                // {buildInfo: 1}, and runs against the admin database.
                Document reply = connection.getDatabase("admin").runCommand(new Document(command, 1));
                String json = reply.toJson(JsonWriterSettings.builder().indent(true).build());
                // Widgets may be touched only on the UI thread, so the dialog is queued there.
                SwtUtils.runAsync(() -> {
                    // The window may have closed while the command ran.
                    if (!SwtUtils.isDisposed(shell)) {
                        showJson(shell, title + " - " + server.getLabel(), json);
                    }
                });
            } catch (Exception ex) {
                Logger.warn(ex, "{} failed on {}", command, server.getLabel());
                SwtUtils.runAsync(() -> MessageDialogs.showThrowableDialog(shell, title, ex));
            }
        }, command);
        worker.setDaemon(true);
        worker.start();
    }

    private static void showJson(Shell shell, String title, String json) {
        Function<Composite, Control> area = parent -> {
            Text text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
            text.setText(json);
            GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
            // Size hints of 600 by 400 pixels for the text area.
            data.widthHint = 600;
            data.heightHint = 400;
            text.setLayoutData(data);
            return text;
        };
        // One Close button, which is also the default (index 0).
        MessageDialogs.showFunctionMessageDialog(shell, title, area, MessageDialog.INFORMATION, new String[] {"Close"}, 0);
    }
}
