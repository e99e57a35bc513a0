/*
 * Gives the tree view its value colours by taking a fresh ColorDefinitions snapshot on every call,
 * so a theme change shows on the next call.
 */
package t3.utils.prefs.theme;

/**
 * Theme-dependent settings of the document views.
 */
public final class ThemeSettings {

    private static final ThemeSettings INSTANCE = new ThemeSettings();

    private ThemeSettings() {
    }

    public static ThemeSettings getInstance() {
        return INSTANCE;
    }

    /** The colours of values by type in the tree view, from the current theme. */
    public ColorDefinitions getTreeViewColors() {
        return ColorDefinitions.current();
    }
}
