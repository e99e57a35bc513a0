/*
 * Keeps a static, thread-safe list of live SWT shells; register adds each shell once and hooks a
 * dispose listener that removes it again.
 */
package t3.utils.security.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Shell;

/**
 * The program's top-level windows; a window leaves the registry when it is disposed.
 */
public final class ShellRegistry {

    private static final List<Shell> shells = new CopyOnWriteArrayList<>();

    private ShellRegistry() {
    }

    public static void register(Shell shell) {
        // Null, already disposed and duplicate shells are ignored, so each shell gets at most one
        // listener.
        if (shell == null || shell.isDisposed() || shells.contains(shell)) {
            return;
        }
        shells.add(shell);
        shell.addDisposeListener(e -> shells.remove(shell));
    }

    /**
     * The registered windows that are still open.
     */
    public static List<Shell> getShells() {
        // A snapshot, so later changes to the registry do not show in it.
        return List.copyOf(shells);
    }
}
