/*
 * Walks up the parent chain to the outermost live shell, so dialogs are parented to the window
 * holding the helper; it stops below a disposed parent, and a null shell gives null.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.widgets.Shell;

/**
 * Finds the window a dialog opened from the AI helper belongs to: the top-level shell of the helper's shell
 * (the helper may sit in a popped-out window).
 */
final class ShellAdapter {
    private ShellAdapter() {
    }

    static Shell wrap(Shell shell) {
        Shell top = shell;
        while (top != null && top.getParent() instanceof Shell parent && !parent.isDisposed()) {
            top = parent;
        }
        return top;
    }
}
