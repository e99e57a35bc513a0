/*
 * Connects to one saved connection when its entry under the Connect button's recent connections is
 * picked, passing the stored config's id to the main window's application object.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.connman.ConnectionConfig;

/**
 * An entry of the Connect button's recent connections: connects to that saved connection.
 */
class RecentConnectionListener extends SelectionAdapter {

    final ConnectionConfig connection;

    RecentConnectionListener(ConnectionConfig connection) {
        this.connection = connection;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        AppWindow window = AppWindow.getInstance();
        // Before the main window or its application object exists, picking the entry does nothing.
        if (window == null || window.getMongoApp() == null) {
            return;
        }
        window.getMongoApp().connect(connection.getId(), true);
    }
}
