/*
 * Decides whether the main window may close, and saves the session before the shell goes away. If
 * an exit was already requested, it saves and lets the close go ahead. Otherwise it asks the
 * window to confirm the exit, then checks that every connection can close unless the product
 * session is already shutting down. Setting doit to false on the event keeps the shell open.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

import t3.utils.services.SessionStateManager;
import t3.utils.settings.session.ProductSession;
import t3.utils.swt.tabs.Connection;

/**
 * Closing the main window (title bar close button, or File &gt; Exit closing the shell): the same
 * checks as File &gt; Exit (running background operations, tabs with unsaved work), then the
 * window is marked as exiting and the session is saved while the shell is still whole.
 */
class ShellCloseListener extends ShellAdapter {

    private final AppWindow appWindow;

    ShellCloseListener(AppWindow appWindow) {
        this.appWindow = appWindow;
    }

    @Override
    public void shellClosed(ShellEvent e) {
        // The exit checks already ran on that path, so repeating them would ask the user twice.
        if (appWindow.isExitRequested()) {
            // File > Exit asked already
            saveSession();
            return;
        }
        if (!appWindow.confirmExit()) {
            e.doit = false;
            return;
        }
        // While the product session is shutting down, the per-connection close check is skipped.
        if (!ProductSession.getInstance().isShuttingDown() && !Connection.canCloseAll()) {
            e.doit = false;
            return;
        }
        // The exit is requested before saving, so the window is already marked as exiting by the
        // time the session is saved.
        appWindow.requestExit();
        saveSession();
    }

    /** The window closes for good: its state is saved while the shell is still whole. */
    private static void saveSession() {
        // Before the session manager is initialized there is nothing to save, so the call is
        // skipped.
        if (SessionStateManager.isInitialized()) {
            SessionStateManager.getInstance().save();
        }
    }
}
