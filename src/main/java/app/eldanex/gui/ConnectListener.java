/*
 * Menu action that opens the connection manager through the main window's connection holder, and
 * does nothing while that holder has not been created.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * File > Connect...: opens the connection manager.
 */
class ConnectListener extends SelectionAdapter {

    final MainMenu owner;

    ConnectListener(MainMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Before the connections are set up at start there is nothing to manage yet.
        if (owner.appWindow.getMongoApp() == null) {
            return;
        }
        owner.appWindow.getMongoApp().openConnectionManager(true);
    }
}
