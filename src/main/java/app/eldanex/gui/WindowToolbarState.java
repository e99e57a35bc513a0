/*
 * Immutable holder of one toolbar visibility flag, set in the constructor and read through
 * isVisible.
 */
package app.eldanex.gui;

/** Whether the main window's global toolbar is shown; the toolbar keeps it in the settings. */
final class WindowToolbarState {

    private final boolean visible;

    WindowToolbarState(boolean visible) {
        this.visible = visible;
    }

    boolean isVisible() {
        return visible;
    }
}
