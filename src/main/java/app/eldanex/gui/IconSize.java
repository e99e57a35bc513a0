/*
 * Maps each toolbar icon size to its pixel value and turns a saved pixel value back into a size.
 */
package app.eldanex.gui;

/**
 * Icon sizes of the global toolbar, in pixels; NO_ICONS shows labels only. Tiny icons are used by
 * editions with a fixed compact toolbar and are not offered to the user.
 */
public enum IconSize {
    LARGE_ICONS(32),
    SMALL_ICONS(24),
    TINY_ICONS(16),
    NO_ICONS(0);

    private final int size;

    IconSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    /**
     * The size saved in the settings; a saved 16 px (tiny) or an unknown value falls back to large
     * icons, since tiny icons cannot be chosen.
     */
    public static IconSize loadSizeIgnoring_16px(int savedSize) {
        // Examples: 24 gives SMALL_ICONS and 0 gives NO_ICONS, while 16 and 20 both give
        // LARGE_ICONS.
        for (IconSize value : values()) {
            if (value != TINY_ICONS && value.size == savedSize) {
                return value;
            }
        }
        return LARGE_ICONS;
    }
}
