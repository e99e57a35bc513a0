/*
 * A single-constant enum whose isEnabled reads the current theme on each call, so THEMED is true
 * exactly while Theme2 uses a custom theme.
 */
package t3.utils.gui.theming;

/**
 * Theme choices that code asks about by name: THEMED holds while the application draws its own theme (colours
 * from the {@link Theme} palette) instead of the platform's look.
 */
public enum ThemeSetting {
    THEMED;

    public boolean isEnabled() {
        return switch (this) {
            case THEMED -> Theme2.INSTANCE.usesCustomTheme();
        };
    }
}
