/*
 * Keeps the chosen theme kind in one shared instance and derives every theme question from it:
 * dark or not, custom-drawn, OS styling, GTK native, the icon folder and the quickstart CSS.
 * setTheme picks the kind from a saved name. apply registers an SWT.Skin listener on a display,
 * once per display, that gives controls still on the platform's default colours the palette's
 * background and text. Because the kind is read on every call, answers change as soon as setTheme
 * runs, but only displays applied while a custom theme is on get the listener.
 */
package t3.utils.gui.theming;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.lang3.SystemUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.pmw.tinylog.Logger;

/**
 * The UI theme in use: LIGHT is the platform's own look, DARK the application's dark theme, which it
 * draws itself from the {@link Theme} palette. Callers read what the theme implies (dark or not, owner
 * drawn, OS styling, icon folder); {@link #apply(Display)} makes a display's new controls follow it.
 */
public final class Theme2 {

    /** The themes the application offers. */
    public enum Kind {
        LIGHT, DARK
    }

    /**
     * The one instance; the fields below are aliases for it, so all callers share the same kind.
     */
    public static final Theme2 INSTANCE = new Theme2();
    /* The same instance under the names the callers use. */
    public static final Theme2 CURRENT = INSTANCE;
    public static final Theme2 current = INSTANCE;
    public static final Theme2 instance = INSTANCE;
    public static final Theme2 renderer = INSTANCE;
    public static final Theme2 resources = INSTANCE;

    private static final String ICON_ROOT = "t3/utils/Icons8/";

    /**
     * Volatile, so a kind set on one thread is seen by readers on other threads without locking.
     */
    private volatile Kind kind = Kind.LIGHT;
    /**
     * Displays that already have the skin listener. Weak keys let a display be collected without
     * being removed from the set, and the synchronized wrapper makes add thread-safe.
     */
    private final Set<Display> skinned = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private Theme2() {
    }

    /**
     * Chooses the theme by its saved name ("dark" or "light", any case); a missing or unknown name
     * gives the light theme. Takes effect for displays applied afterwards.
     */
    public void setTheme(String name) {
        Kind chosen = Kind.LIGHT;
        // Matches by substring after trimming and lowering, so "Dark", " dark " or "darkish" all
        // pick DARK, while null or any other name gives LIGHT.
        if (name != null && name.trim().toLowerCase(Locale.ROOT).contains("dark")) {
            chosen = Kind.DARK;
        }
        kind = chosen;
        Logger.info("UI theme: {}", chosen);
    }

    public Kind getKind() {
        return kind;
    }

    public boolean isDark() {
        return kind == Kind.DARK;
    }

    public boolean isDarkTheme() {
        return isDark();
    }

    public boolean isDarkMode() {
        return isDark();
    }

    /** True when the application draws its own theme instead of the platform's look. */
    public boolean usesCustomTheme() {
        // Only LIGHT is the platform look, so any other kind counts as custom; the owner-drawn,
        // alternate and OS-styling answers all follow from this.
        return kind != Kind.LIGHT;
    }

    /** True when custom-drawn widgets (rows, selections) must be painted by the application. */
    public boolean isOwnerDrawn() {
        return usesCustomTheme();
    }

    /** True when the theme defines its alternate colours ("alternate-background" ...). */
    public boolean isAlternate() {
        return usesCustomTheme();
    }

    /** True on Linux when GTK draws the widgets with its own theme. */
    public boolean isGtkNative() {
        // True only on Linux, and only under the light theme.
        return SystemUtils.IS_OS_LINUX && !usesCustomTheme();
    }

    /** True when embedded pages should take the operating system's styling. */
    public boolean isOsStylingEnabled() {
        return !usesCustomTheme();
    }

    /** True when a browser should stay hidden until its page is loaded, to avoid a white flash. */
    public boolean isBrowserHiddenUntilLoaded() {
        return isDark();
    }

    /** CSS for the quickstart page in this theme; empty for the platform look. */
    public String getQuickstartStyling() {
        if (!usesCustomTheme()) {
            return "";
        }
        // Each colour comes from css, which gives "inherit" for an alias the palette lacks.
        return "body { background-color: " + css("primary-background") + "; color: " + css("text") + "; }\n"
                + "a { color: " + css("links") + "; }\n"
                + "hr, .border { border-color: " + css("smooth-border") + "; }\n";
    }

    /** Class-path folder (with trailing slash) of the icons drawn for this theme. */
    public String getImagePath() {
        // For example, the dark theme gives "t3/utils/Icons8/dark/".
        return ICON_ROOT + (isDark() ? "dark" : "light") + "/";
    }

    /** Same as {@link #getImagePath()}. */
    public String pathPrefix() {
        return getImagePath();
    }

    /**
     * Applies the theme to the display: under a custom theme, controls created on it from now on take
     * the theme's background and text colours where they still have the platform's defaults. Applying
     * twice to one display has no further effect.
     */
    public void apply(Display display) {
        // Returns early for a null or disposed display, under the light theme, or when add reports
        // the display is already present, so a second call never adds a second listener.
        if (display == null || display.isDisposed() || !usesCustomTheme() || !skinned.add(display)) {
            return;
        }
        display.addListener(SWT.Skin, this::skin);
    }

    private void skin(Event event) {
        // The kind is checked again because the listener stays registered after the theme is
        // switched back to light.
        if (!(event.widget instanceof Control control) || control.isDisposed() || !usesCustomTheme()) {
            return;
        }
        Display display = control.getDisplay();
        Color background = Theme.getColor("primary-background");
        Color foreground = Theme.getColor("text");
        // Only colours still equal to the platform's widget or list defaults are replaced, so
        // colours a control set for itself are kept; an alias the palette lacks leaves the control
        // unchanged.
        if (background != null && isDefault(control.getBackground(), display, SWT.COLOR_WIDGET_BACKGROUND,
                SWT.COLOR_LIST_BACKGROUND)) {
            control.setBackground(background);
        }
        if (foreground != null && isDefault(control.getForeground(), display, SWT.COLOR_WIDGET_FOREGROUND,
                SWT.COLOR_LIST_FOREGROUND)) {
            control.setForeground(foreground);
        }
    }

    private static boolean isDefault(Color color, Display display, int... systemColors) {
        // A control with no colour counts as having the default.
        if (color == null) {
            return true;
        }
        for (int id : systemColors) {
            // Compared by RGB value, since the control's colour and the system colour may be
            // different Color objects with the same value.
            if (color.getRGB().equals(display.getSystemColor(id).getRGB())) {
                return true;
            }
        }
        return false;
    }

    private static String css(String alias) {
        RGB rgb = Theme.rgb(alias);
        // Each channel becomes two lowercase hex digits; for example, RGB(10, 20, 255) gives
        // "#0a14ff".
        return rgb == null ? "inherit" : String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
    }
}
