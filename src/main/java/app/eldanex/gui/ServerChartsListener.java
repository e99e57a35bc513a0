package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.connman.Connection;
import t3.utils.connman.tree.Server;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * File &gt; Server Status Charts (connection with one server): runs serverStatus on the server of the connection
 * selected in the tree and shows the answer.
 */
class ServerChartsListener extends SelectionAdapter {

    final MainMenu owner;

    ServerChartsListener(MainMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Connection connection = owner.appWindow.getTreePanel().getSelectedConnection();
        if (connection == null) {
            MessageDialogs.showInfoMessage(AppWindow.getShell(), "Server Status",
                    "Please select a connection in the connection tree in the left-hand pane.");
            return;
        }
        ConnectionIndexListener.showCommandResult(Server.of(connection), "serverStatus", "Server Status");
    }
}
