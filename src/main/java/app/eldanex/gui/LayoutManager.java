/*
 * Redraws the sidebar and lays out the main shell again; it does nothing once the shell is
 * disposed.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.sidebar.SidebarComposite;
import t3.utils.swt.SwtUtils;

/**
 * Lays the main window out again after parts of it changed (sections of the sidebar shown or
 * hidden, the global toolbar toggled, the edition changed).
 */
final class LayoutManager {

    private final AppWindow appWindow;

    LayoutManager(AppWindow appWindow) {
        this.appWindow = appWindow;
    }

    void rebuildLayout() {
        Shell shell = AppWindow.getShell();
        if (SwtUtils.isDisposed(shell)) {
            return;
        }
        SidebarComposite sidebar = appWindow.getLayout();
        if (sidebar != null && !sidebar.isDisposed()) {
            sidebar.redraw();
        }
        // With both flags true, every descendant drops its cached sizes, so controls shown or
        // hidden anywhere in the window get new bounds.
        shell.layout(true, true);
    }
}
