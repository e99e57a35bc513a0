/*
 * Wraps a shell that may be null or already closed.
 */
package t3.utils.gui.dialogs;

import org.eclipse.swt.widgets.Shell;

/**
 * Gives background work a shell to show its messages over (null shows them without a parent).
 */
public record ShellProvider(Shell shell) {

    public Shell getShell() {
        // A disposed shell is reported as null, so callers never use a dead parent.
        return shell == null || shell.isDisposed() ? null : shell;
    }
}
