/*
 * Keeps a static, thread-safe list of AppWindow objects. register adds each window once and ties
 * its removal to disposal of the current main shell, and getWindows returns an unmodifiable
 * snapshot.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

/**
 * The main windows made in this run. A window is registered when its shell is set up and leaves
 * the list when its shell is disposed.
 */
final class WindowRegistry {

    private static final List<AppWindow> WINDOWS = new CopyOnWriteArrayList<>();

    private WindowRegistry() {
    }

    static void register(AppWindow window) {
        if (window == null || WINDOWS.contains(window)) {
            return;
        }
        WINDOWS.add(window);
        // Removal is hooked only when a live main shell exists at registration; otherwise the
        // window stays listed.
        if (AppWindow.getShell() != null && !AppWindow.getShell().isDisposed()) {
            AppWindow.getShell().addDisposeListener(e -> WINDOWS.remove(window));
        }
        Logger.debug("Main window registered ({} open)", WINDOWS.size());
    }

    static List<AppWindow> getWindows() {
        return List.copyOf(WINDOWS);
    }
}
