/*
 * Renders each Server element in a list as host:port, for example host db1 with port 27017 as
 * db1:27017; any other element falls back to the default LabelProvider text.
 */
package app.utils.connman;

import org.eclipse.jface.viewers.LabelProvider;

import t3.utils.connman.hosts.Server;

/**
 * Labels of the replica set members list: each server as host:port.
 */
class ReplicaMemberLabels extends LabelProvider {
    final ConnectionDialog dialog;

    ReplicaMemberLabels(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof Server server) {
            return server.getHost() + ":" + server.getPort();
        }
        return super.getText(element);
    }
}
