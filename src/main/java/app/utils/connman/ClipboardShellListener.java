/*
 * Each time the manager's shell is activated, reads the clipboard text. When it is a MongoDB
 * connection string that has not been offered yet, it asks the user on a later event-loop turn
 * whether to create a connection from it. When a connection is created, the window is refreshed so
 * it shows the new connection.
 */
package app.utils.connman;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * Watches the clipboard whenever the connection manager becomes active: a new mongodb:// or
 * mongodb+srv:// connection string there is offered as a new connection.
 */
class ClipboardShellListener extends ShellAdapter {

    /**
     * Static, so every listener instance shares it: a string declined in one window is not offered
     * again in another.
     */
    private static String lastOffered;

    final ConnectionManagerWindow window;
    final Shell shell;

    ClipboardShellListener(ConnectionManagerWindow window, Shell shell) {
        this.window = window;
        this.shell = shell;
    }

    @Override
    public void shellActivated(ShellEvent e) {
        // Nothing happens while the manager is disabled or the shell is gone.
        if (!window.isManagerEnabled() || shell.isDisposed()) {
            return;
        }
        String text = readClipboard();
        if (text == null) {
            return;
        }
        String uri = text.strip();
        if (!(uri.startsWith("mongodb://") || uri.startsWith("mongodb+srv://")) || uri.equals(lastOffered)) {
            return;
        }
        // Each connection string is offered once, whatever the answer.
        lastOffered = uri;
        // Deferred with asyncExec so the prompt opens after the activation event is handled; the
        // shell may be disposed by then, hence the second check.
        shell.getDisplay().asyncExec(() -> {
            if (shell.isDisposed() || !ConnectionManagerWindow.showClipboardPrompt(shell)) {
                return;
            }
            SettingsItem created = window.getManager().createConnection(null, uri);
            if (created != null) {
                window.refresh();
                window.refreshConnection(created);
            }
        });
    }

    private String readClipboard() {
        // A fresh Clipboard for each read, released in finally even when reading fails.
        Clipboard clipboard = new Clipboard(shell.getDisplay());
        try {
            Object contents = clipboard.getContents(TextTransfer.getInstance());
            // Contents that are not a String give null, which ends shellActivated early.
            return contents instanceof String text ? text : null;
        } finally {
            clipboard.dispose();
        }
    }
}
