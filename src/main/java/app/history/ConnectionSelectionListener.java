/*
 * Registered on a connection, this listener removes itself when the connection closes. It then
 * disposes the history tab's item on the UI thread, unless the tab or its item is already disposed
 * or missing.
 */
package app.history;

import app.utils.connman.Connection;
import t3.utils.swt.SwtUtils;

/**
 * Closes the collection history tab when its connection is closed: without the connection nothing
 * can be restored.
 */
class ConnectionSelectionListener implements Connection.ConnectionListener {

    final CollectionHistoryTab tab;
    final Connection connection;

    ConnectionSelectionListener(CollectionHistoryTab tab, Connection connection) {
        this.tab = tab;
        this.connection = connection;
    }

    @Override
    public void connectionClosed(Connection closed) {
        // Removing itself first means later close events on this connection no longer reach this
        // listener.
        closed.removeListener(this);
        SwtUtils.runOnUi(() -> {
            if (!tab.isDisposed() && tab.getTabItem() != null && !tab.getTabItem().isDisposed()) {
                tab.getTabItem().dispose();
            }
        });
    }
}
