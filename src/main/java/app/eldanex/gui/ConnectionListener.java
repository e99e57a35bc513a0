/*
 * Menu action that passes its server and the serverStatus command to
 * ConnectionIndexListener.showCommandResult, which runs the command off the UI thread and shows
 * the reply or the error.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.connman.tree.Server;

/**
 * File &gt; Server Status &gt; (server): runs serverStatus on that server and shows the answer.
 */
class ConnectionListener extends SelectionAdapter {

    final MainMenu owner;
    final Server server;

    ConnectionListener(MainMenu owner, Server server) {
        this.owner = owner;
        this.server = server;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        ConnectionIndexListener.showCommandResult(server, "serverStatus", "Server Status");
    }
}
