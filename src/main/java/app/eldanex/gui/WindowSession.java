/*
 * Reports whether the main window is shown and brings it back, reading the static main shell and
 * delegating activation to the window's bringToFront.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Shell;

/**
 * The main window's session as the start sees it: active while the window is open and shown;
 * activating it shows the window and brings it to the front.
 */
public final class WindowSession {

    private final AppWindow window;

    WindowSession(AppWindow window) {
        this.window = window;
    }

    public boolean isActive() {
        Shell shell = AppWindow.getShell();
        // Being active needs a main shell that exists, is not disposed and is visible.
        return shell != null && !shell.isDisposed() && shell.isVisible();
    }

    public void activate() {
        Shell shell = AppWindow.getShell();
        // Once the shell is gone or disposed, activation does nothing.
        if (shell != null && !shell.isDisposed()) {
            window.bringToFront();
        }
    }
}
