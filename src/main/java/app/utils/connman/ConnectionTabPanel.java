/*
 * Settings panel that keeps its ConnectionEditorHost and resolves tree group nodes to connection
 * configurations through the connection manager's resolver.
 */
package app.utils.connman;

import org.eclipse.swt.widgets.Composite;

import sharing.ContextProvider;
import app.explorer.tree.GroupNode;

class ConnectionTabPanel extends SettingsPanelBase {

    final ConnectionEditorHost parentHost;

    ConnectionTabPanel(ConnectionEditorHost parent, Composite host, boolean editable, ContextProvider ctx) {
        super(host, editable, ctx);
        this.parentHost = parent;
    }

    public ConnectionConfig resolveConnection(GroupNode value) {
        // The cast assumes the resolver returns a ConnectionConfig for each node passed here.
        return (ConnectionConfig) ConnectionManager.getInstance().getResolver().resolve(value);
    }

    @Override
    public ConnectionItem resolveItem(GroupNode value) {
        return resolveConnection(value);
    }

}
