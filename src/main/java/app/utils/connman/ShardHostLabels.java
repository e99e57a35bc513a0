/*
 * Renders sharded cluster hosts as host:port, for example host a with port 27017 as a:27017;
 * elements that are not Server get the default LabelProvider text.
 */
package app.utils.connman;

import org.eclipse.jface.viewers.LabelProvider;

import t3.utils.connman.hosts.Server;

/**
 * Labels of the sharded cluster hosts list: each server as host:port.
 */
class ShardHostLabels extends LabelProvider {
    final ConnectionDialog dialog;

    ShardHostLabels(ConnectionDialog dialog) {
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
