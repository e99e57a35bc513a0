/*
 * The private constructor and one shared INSTANCE make this a pure marker value, passed to select
 * an AppWindow constructor.
 */
package app.eldanex.gui;

/**
 * Token that selects the main window's bare constructor, which builds no shell, layout or
 * services (for code that needs an AppWindow object without a window).
 */
final class WindowMarker {

    static final WindowMarker INSTANCE = new WindowMarker();

    private WindowMarker() {
    }
}
