/*
 * Opens the same serverStatus result that File > Server Status shows; all of its behaviour is
 * inherited from ServerStatusListener.
 */
package app.eldanex.gui;

/**
 * File &gt; Server Status Charts (connection with one server): runs serverStatus on the server of the connection
 * selected in the tree and shows the answer, as File &gt; Server Status does.
 */
class ServerChartsListener extends ServerStatusListener {

    ServerChartsListener(MainMenu owner) {
        super(owner);
    }
}
