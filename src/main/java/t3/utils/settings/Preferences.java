/*
 * Keeps one WindowState per window name for the whole program, created on first request and reused
 * afterwards.
 */
package t3.utils.settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Entry point to remembered UI preferences such as window sizes. */
public final class Preferences {
    private static final Preferences INSTANCE = new Preferences();

    private final Map<String, WindowState> windows = new ConcurrentHashMap<>();

    private Preferences() {
    }

    public static Preferences getInstance() {
        return INSTANCE;
    }

    /** The state of the window with this name (one object per name). */
    public WindowState getWindowState(String name) {
        // computeIfAbsent on the concurrent map creates the state atomically, so two threads
        // asking for the same name get the same object.
        return windows.computeIfAbsent(name, WindowState::new);
    }
}
