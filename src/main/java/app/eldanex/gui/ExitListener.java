/*
 * Runs the File > Exit steps in order and stops at the first refusal. First comes the window's
 * exit confirmation, then the open connections' close check, then the exit request and the closing
 * of the shell.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.settings.session.ProductSession;
import t3.utils.swt.tabs.Connection;

/**
 * File > Exit: asks about running background operations, lets every open connection veto the close
 * (unsaved editors), then asks the window to exit. Same steps as the macOS quit handler.
 */
class ExitListener extends SelectionAdapter {

    final MainMenu owner;

    ExitListener(MainMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (!owner.appWindow.confirmExit()) {
            return;
        }
        // Once the session is already shutting down, the connections are not asked again, so their
        // veto cannot block an exit that is in progress.
        if (!ProductSession.getInstance().isShuttingDown() && !Connection.canCloseAll()) {
            return;
        }
        owner.appWindow.requestExit();
        // Closing the shell ends the event loop, which runs the shutdown path.
        if (!AppWindow.getShell().isDisposed()) {
            AppWindow.getShell().close();
        }
    }
}
