/*
 * Looks up theme colours by alias. rgb consults the dark palette only while Theme2 reports the
 * dark theme and gives null otherwise. The getColor overloads turn that RGB into a Color through
 * PromptContentFactory or fall back to the caller's default. color and get are further names for
 * the same two lookups, and an alias missing from the palette behaves as it does in the light
 * theme.
 */
package t3.utils.gui.theming;

import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import app.utils.gui.PromptContentFactory;

/**
 * Colours of the active UI theme by alias ("primary-background", "smooth-border", ...). A theme that has
 * no entry for an alias gives the caller's default, so the light theme (the platform's own look) mostly
 * answers with the defaults and the dark theme with its own palette.
 */
public final class Theme {

    /** The dark theme's palette. */
    private static final Map<String, RGB> DARK = Map.ofEntries(
            Map.entry("primary-background", new RGB(43, 43, 43)),
            Map.entry("alternate-background", new RGB(60, 63, 65)),
            Map.entry("smooth-border", new RGB(81, 81, 81)),
            Map.entry("text", new RGB(220, 220, 220)),
            Map.entry("text-alternate", new RGB(187, 187, 187)),
            Map.entry("links", new RGB(88, 157, 246)),
            Map.entry("quickstart-background", new RGB(43, 43, 43)),
            Map.entry("registration-content-background", new RGB(49, 51, 53)),
            Map.entry("tab-non-selection-hover-background", new RGB(70, 73, 75)),
            Map.entry("dcs-differing-pair-background", new RGB(92, 84, 40)),
            Map.entry("dcs-no-target-match-background", new RGB(44, 82, 52)),
            Map.entry("dcs-no-source-match-background", new RGB(94, 48, 48)),
            Map.entry("error-background", new RGB(94, 48, 48)),
            Map.entry("error-diagnostic-composite-background", new RGB(84, 48, 50)),
            Map.entry("error-diagnostic-button-background", new RGB(159, 92, 92)),
            Map.entry("warning-composite-foreground", new RGB(110, 110, 110)),
            Map.entry("invalid-target-background", new RGB(94, 56, 56)),
            Map.entry("search-index-secondary-text", new RGB(150, 150, 150)),
            Map.entry("search-index-field-text", new RGB(104, 151, 187)),
            Map.entry("search-index-status-ok-text", new RGB(98, 180, 102)),
            Map.entry("search-index-status-pending-text", new RGB(214, 170, 80)),
            Map.entry("search-index-status-error-text", new RGB(230, 100, 100)));

    private Theme() {
    }

    /** The active theme's RGB for the alias, or null when the theme does not define it. */
    public static RGB rgb(String alias) {
        // Every alias gives null in the light theme, as does an alias missing from the palette in
        // the dark one, so callers must handle null or use an overload with a default.
        return Theme2.INSTANCE.isDark() ? DARK.get(alias) : null;
    }

    /** The theme's colour for the alias, or null when the theme does not define it. */
    public static Color getColor(String alias) {
        RGB rgb = rgb(alias);
        // Only an RGB that was found is passed on to PromptContentFactory; a null RGB comes back
        // as null.
        return rgb == null ? null : PromptContentFactory.getColor(rgb);
    }

    /** The theme's colour for the alias, else the default. */
    public static Color getColor(String alias, Color defaultColor) {
        Color color = getColor(alias);
        // For example, in the light theme getColor("text", c) returns c itself, while in the dark
        // theme it returns the palette's text colour.
        return color != null ? color : defaultColor;
    }

    /** The theme's colour for the alias, else the default RGB's colour. */
    public static Color getColor(String alias, RGB defaultRgb) {
        RGB rgb = rgb(alias);
        // Unlike the Color overload, this one always goes through PromptContentFactory, so the
        // default RGB is also turned into a Color by the factory.
        return PromptContentFactory.getColor(rgb != null ? rgb : defaultRgb);
    }

    /** Same as {@link #getColor(String, Color)}. */
    public static Color color(String alias, Color defaultColor) {
        return getColor(alias, defaultColor);
    }

    /** Same as {@link #getColor(String, Color)}. */
    public static Color get(String alias, Color defaultColor) {
        return getColor(alias, defaultColor);
    }

    /** Same as {@link #getColor(String, RGB)}. */
    public static Color get(String alias, RGB defaultRgb) {
        return getColor(alias, defaultRgb);
    }
}
