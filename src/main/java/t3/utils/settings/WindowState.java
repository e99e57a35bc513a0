/*
 * Reads and writes one window's width and height as a two-int array in the AppSettings UI state
 * store, under the key window.<name>.size.
 */
package t3.utils.settings;

/**
 * The remembered size of one named window, kept with the application settings (UI state section).
 */
public final class WindowState {
    private final String name;

    WindowState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The saved {width, height}, or the defaults when none is saved. */
    public int[] getSize(int defaultWidth, int defaultHeight) {
        int[] size = AppSettings.getInstance().getUiState().get(key(), (int[]) null);
        // The defaults apply unless exactly two positive numbers are stored, e.g. [0, 600] gives
        // the defaults.
        return size != null && size.length == 2 && size[0] > 0 && size[1] > 0 ? size
                : new int[] {defaultWidth, defaultHeight};
    }

    public void setSize(int width, int height) {
        // Only updates the store; the file is written at the next AppSettings save.
        AppSettings.getInstance().getUiState().put(key(), new int[] {width, height});
    }

    private String key() {
        return "window." + name + ".size";
    }
}
