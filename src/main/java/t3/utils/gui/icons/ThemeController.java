/*
 * Holds an icon folder name fixed at construction and an enabled flag that only ever turns on.
 * IconRegistry reads both on every lookup, so enabling takes effect from the next image requested.
 */
package t3.utils.gui.icons;

/**
 * An icon theme: names the folder of icon art that {@link IconRegistry} reads once the controller is
 * registered with it and enabled. Until then the registry keeps to the default (light) icons.
 */
public abstract class ThemeController {

    private final String variant;
    /**
     * volatile so that a flag set on one thread is seen by registry lookups on the UI thread.
     */
    private volatile boolean enabled;

    protected ThemeController(String variant) {
        this.variant = variant;
    }

    /** Makes the registry use this theme's icons from now on (images already handed out stay as they are). */
    public void enable() {
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Folder name of this theme's icons under the icon root, e.g. {@code dark}. */
    public String getVariant() {
        return variant;
    }
}
