/*
 * Menu action that hands its server and the serverStatus command to the shared admin-command
 * runner, which shows the reply in a read-only dialog or shows the error.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.connman.tree.Server;

/**
 * File > Server Status Charts > (server): reads serverStatus from that server and shows it.
 */
class CollectionConnectionListener extends SelectionAdapter {

    final MainMenu owner;
    final Server server;

    CollectionConnectionListener(MainMenu owner, Server server) {
        this.owner = owner;
        this.server = server;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        ConnectionIndexListener.showCommandResult(server, "serverStatus", "Server Status");
    }
}
