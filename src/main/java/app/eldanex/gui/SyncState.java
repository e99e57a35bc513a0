/*
 * Switches the global theme to the one in the settings, then, if the main shell is still alive,
 * applies it to the display and forces a repaint and relayout of every control so existing widgets
 * pick up the new look.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.theming.Theme2;
import t3.utils.settings.AppSettings;

/**
 * Brings the main window in line with the theme chosen in the settings: the theme is switched,
 * new controls follow it, and the window's controls are redrawn.
 */
final class SyncState {

    private SyncState() {
    }

    static void apply(AppWindow window) {
        Shell shell = AppWindow.getShell();
        // The theme is set before the shell check, so controls made later follow it even when no
        // window is showing.
        Theme2.INSTANCE.setTheme(AppSettings.getInstance().getTheme());
        if (shell == null || shell.isDisposed()) {
            return;
        }
        Theme2.INSTANCE.apply(shell.getDisplay());
        redraw(shell);
        if (window.getLayout() != null && !window.getLayout().isDisposed()) {
            window.getLayout().redraw();
        }
        // Passing true twice flushes cached sizes and lays out every descendant, not only the
        // shell's direct children.
        shell.layout(true, true);
    }

    /**
     * Depth-first over the whole tree; redraw alone repaints only the control itself, so each
     * child is visited.
     */
    private static void redraw(Control control) {
        control.redraw();
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                redraw(child);
            }
        }
    }
}
