/*
 * Connection callbacks for CollectionSelectionDialog: on connect, it loads the application's
 * currently selected connection into the dialog and ignores a null one; on disconnect, it clears
 * the dialog's tree and selection.
 */
package t3.utils.export.importer;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import t3.utils.export.connection.ConnectionCallbacks;

class ConnectionListener implements ConnectionCallbacks {

    final CollectionSelectionDialog dialog;

    ConnectionListener(CollectionSelectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onConnected() {
        Connection c = AppWindow.getInstance().getMongoApp().getSelectedConnection(false);
        if (c != null) {
            dialog.setConnection(c);
        }
    }

    @Override
    public void onDisconnected() {
        dialog.clearSelection();
    }
}
