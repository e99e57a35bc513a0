/*
 * Supplies the fonts for the app's SWT widgets, looked up by FontKey and Display, and a lazily
 * read system font family and size. Per-platform default font data is built once, when the class
 * loads, and that build calls Display.getDefault(). getFont keeps one JFace FontRegistry for each
 * key and display pair, filled from the defaults with any overrides layered on top.
 * setFontOverride records an override and pushes it into the registries already cached for that
 * key. applyEditorFontConfig turns the stored editor font settings into such an override.
 */
package app.utils.gui;

import com.google.common.base.Strings;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.text.Font;

import javax.swing.plaf.FontUIResource;

import org.apache.commons.lang3.SystemUtils;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import app.utils.Platform;
import app.utils.ReflectionUtils;
import t3.utils.settings.editor.EditorFontConfig;

/**
 * A central place to get and config fonts of different components.
 */
public class FontSettings {

    /**
     * Stays null until initSystemFont runs, so it also serves as the "already initialized" flag;
     * systemFontSize is only meaningful once this is set.
     */
    private static String systemFontFamily;
    private static float systemFontSize;

    /**
     * Both getters call initSystemFont first, so the first call of either does the lookup and
     * later calls return the cached values.
     */
    public static float getSystemFontSize() {
        initSystemFont();
        return systemFontSize;
    }

    public static String getSystemFontFamily() {
        initSystemFont();
        return systemFontFamily;
    }

    private static void initSystemFont() {
        if (systemFontFamily != null) {
            return;
        }

        // On macOS the family is taken from the Aqua small control font, reached by reflection
        // because com.apple.laf is not a public API; the size still comes from a JavaFX Label's
        // default font.
        if (SystemUtils.IS_OS_MAC) {
            try {
                FontUIResource smallControlTextFont = (FontUIResource)ReflectionUtils.invokeStatic(
                        "com.apple.laf.AquaFonts", "getControlTextSmallFont");

                systemFontFamily = smallControlTextFont.getFamily();
                systemFontSize = (float)new Label().getFont().getSize();
            } catch (Exception e) {
                Logger.error(e, "Could not determine system font. Using AWT fallback.");
            }
        }

        // Reached on every non-Mac system and whenever the Mac lookup failed; the default font of
        // a new JavaFX Label then supplies both the family and the size.
        if (systemFontFamily == null) {
            Font font = new Label().getFont();
            systemFontFamily = font.getFamily();
            systemFontSize = (float)font.getSize();
        }
    }

    /**
     * Static initializers run in textual order, so this map is built before the registry map and
     * the overrides below; a key with no entry here never gets a default in any registry.
     */
    private static final Map<FontKey, FontData[]> defaultFontData = createDefaultFontData();
    private static Map<FontKey, FontData[]> createDefaultFontData() {
        Map<FontKey, FontData[]> result = new EnumMap<>(FontKey.class);

        // The three code-style keys get monospaced fonts: Consolas at 10 on Windows, Monospace at
        // 9 on Linux, and the JFace text font data elsewhere.
        result.put(FontKey.EDITOR_FONT, Platform.isWindows() ? new FontData[] {new FontData("Consolas", 10, SWT.NORMAL)}
                : Platform.isLinux() ? new FontData[] {new FontData("Monospace", 9, SWT.NORMAL)} // TODO: get rid of the hard coded values.
                : JFaceResources.getFont(JFaceResources.TEXT_FONT).getFontData());
        result.put(FontKey.INLINE_HELP_EXAMPLE_CODE_FONT, Platform.isWindows() ? new FontData[] {new FontData("Consolas", 10, SWT.NORMAL)}
                : Platform.isLinux() ? new FontData[] {new FontData("Monospace", 9, SWT.NORMAL)} // TODO: get rid of the hard coded values.
                : JFaceResources.getFont(JFaceResources.TEXT_FONT).getFontData());
        result.put(FontKey.EXPLAIN_RENDERING_FONT, Platform.isWindows() ? new FontData[] {new FontData("Consolas", 10, SWT.NORMAL)}
                : Platform.isLinux() ? new FontData[] {new FontData("Monospace", 9, SWT.NORMAL)} // TODO: get rid of the hard coded values.
                : JFaceResources.getFont(JFaceResources.TEXT_FONT).getFontData());
        // The remaining entries reuse the first system font's name and pick a size by platform;
        // for example, this one is 9 bold on Windows, 11 bold on Linux and 13 bold elsewhere.
        result.put(FontKey.DIALOG_TITLE_MAIN_FONT, new FontData[] {new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isWindows() ? 9 : Platform.isLinux() ? 11 : 13, SWT.BOLD)});
        result.put(FontKey.DIALOG_TITLE_DESCRIPTION_FONT, new FontData[] {new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isWindows() ? 8 : Platform.isLinux() ? 9 : 11, SWT.NORMAL)});
        result.put(FontKey.BOTTOM_TOOLBAR_LABEL_FONT, new FontData[] {new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isWindows() ? 7 : Platform.isLinux() ? 8 : 10, SWT.NORMAL)});
        result.put(FontKey.DIALOG_ERROR_MESSAGE_FONT, new FontData[] {new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isWindows() ? 8 : Platform.isLinux() ? 9 : 11, SWT.NORMAL)});
        result.put(FontKey.RADIO_BUTTON_MAIN_FONT, new FontData[] {new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isWindows() ? 9 : Platform.isLinux() ? 11 : 13, SWT.NORMAL)});
        result.put(FontKey.RADIO_BUTTON_DESCRIPTION_FONT, new FontData[] {new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isWindows() ? 8 : Platform.isLinux() ? 9 : 11, SWT.NORMAL)});
        result.put(FontKey.RADIO_BUTTON_LINK_FONT, new FontData[] {new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isWindows() ? 8 : Platform.isLinux() ? 9 : 11, SWT.NORMAL)});
        result.put(FontKey.RESTART_REQUIRED_LABEL_FONT, new FontData[] {new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isWindows() ? 8 : Platform.isLinux() ? 10 : 12, SWT.ITALIC)});
        result.put(FontKey.DISMISSIBLE_DIALOG_TITLE_FONT, new FontData[] {new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isWindows() ? 9 : Platform.isLinux() ? 10 : 13, SWT.BOLD)});
        result.put(FontKey.DISMISSIBLE_DIALOG_SWITCHER_FONT, new FontData[] {new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isWindows() ? 8 : Platform.isLinux() ? 8 : 11, SWT.NORMAL)});
        result.put(FontKey.DISMISSIBLE_DIALOG_MAIN_FONT, new FontData[] {new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isWindows() ? 9 : Platform.isLinux() ? 10 : 13, SWT.NORMAL)});
        result.put(FontKey.SPECIAL_INFO_MESSAGE_FONT, new FontData[] {new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isWindows() ? 8 : Platform.isLinux() ? 9 : 11, SWT.ITALIC)});
        result.put(FontKey.DIALOG_SWITCH_TO_FREE_TITLE_FONT, new FontData[] {new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isWindows() ? 11 : Platform.isLinux() ? 12 : 15, SWT.NORMAL)});
        result.put(FontKey.IN_APP_REGISTRATION_DIALOG_TITLE_FONT, new FontData[] {new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isWindows() ? 13 : Platform.isLinux() ? 15 : 17, SWT.BOLD)});
        // Only Mac gets a fixed size of 11 here; Windows and Linux keep the system font's own
        // height.
        result.put(FontKey.SIDEBAR_TAB_FONT, new FontData[] {new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isMac() ? 11: Display.getDefault().getSystemFont().getFontData()[0].getHeight(), SWT.NORMAL)});
        result.put(FontKey.HIGHLIGHT_TITLE, new FontData[] {new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isWindows() ? 11 : Platform.isLinux() ? 12 : 15, SWT.BOLD)});
        // 10 points on Mac and 8 on every other platform.
        result.put(FontKey.PREFERENCES_USER_PROFILE_SUBTITLE, new FontData[] {new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isMac() ? 10: 8, SWT.NORMAL)});

        result.put(FontKey.ELDEREX_EMAIL_FONT, new FontData[]{new FontData(Display.getDefault().getSystemFont().getFontData()[0].getName(),
                Platform.isWindows() ? 8 : Platform.isLinux() ? 9 : 11, SWT.NORMAL)});

        return result;
    }

    /**
     * Each key has its own map from Display to registry. getFont only ever reads the requested
     * key's font from the registry stored under that key, so setFontOverride only needs to update
     * that key's registries.
     */
    private static final Map<FontKey, Map<Display, FontRegistry>> registriesByDisplay = createRegistries();
    private static Map<FontKey, Map<Display, FontRegistry>> createRegistries() {
        Map<FontKey, Map<Display, FontRegistry>> result = new EnumMap<>(FontKey.class);

        // Every key is pre-filled with an empty map, so getFont can use get(key) without a null
        // check.
        for (FontKey key : FontKey.values()) {
            result.put(key, new HashMap<Display, FontRegistry>());
        }

        return result;
    }

    /**
     * Overrides take precedence over defaultFontData whenever getFont builds a registry, and they
     * are never removed.
     */
    private static final Map<FontKey, FontData[]> fontOverrides = new EnumMap<>(FontKey.class);

    /**
     * A call made before getFont shapes the registries it builds later. A call made afterwards
     * replaces the data in the registries already cached for this key through FontRegistry.put,
     * which also notifies that registry's listeners.
     */
    public static void setFontOverride(FontKey key, FontData overrideData) {
        // Change the registries.
        fontOverrides.put(key, new FontData[]{overrideData});
        if (registriesByDisplay.containsKey(key)) {
            for (FontRegistry reg : registriesByDisplay.get(key).values()) {
                reg.put(key.name(), new FontData[]{overrideData});
            }
        }
    }

    /**
     * Builds a new registry on every call that holds only this key's default, so overrides are
     * ignored and nothing is cached; the returned font belongs to that registry.
     */
    public static org.eclipse.swt.graphics.Font createFont(FontKey key, Display display){
        FontRegistry registry = new FontRegistry(display);
        registry.put(key.name(), defaultFontData.get(key));
        return registry.get(key.name());
    }

    /**
     * The first call for a given key and display builds and caches a registry; later calls reuse
     * it, so they return the same Font object.
     */
    public static org.eclipse.swt.graphics.Font getFont(FontKey key, Display display) {
        Map<Display, FontRegistry> registries = registriesByDisplay.get(key);
        FontRegistry reg;
        if (registries.containsKey(display)) {
            reg = registries.get(display);
        } else {
            reg = new FontRegistry(display);
            for (Map.Entry<FontKey, FontData[]> entry : defaultFontData.entrySet()) {
                FontKey loopKey = entry.getKey();
                // Overridden keys are skipped here and added by the next loop, so each name is put
                // only once, with its final data.
                if (!fontOverrides.containsKey(loopKey)) {
                    FontData[] fontData = entry.getValue();
                    reg.put(loopKey.name(), fontData);
                }
            }

            for (Map.Entry<FontKey, FontData[]> entry : fontOverrides.entrySet()) {
                FontKey loopKey = entry.getKey();
                FontData[] loopValue = entry.getValue();
                reg.put(loopKey.name(), loopValue);
            }

            // Cached under this key only, so another key on the same display builds its own
            // registry.
            registries.put(display, reg);
        }

        return reg.get(key.name());
    }

    /**
     * Reads the editor font settings and, when they are usable, makes them the EDITOR_FONT
     * override, which affects getFont as described for setFontOverride.
     */
    public static void applyEditorFontConfig(){
       EditorFontConfig config = EditorFontConfig.getInstance();
       String fontName = config.getFontName();
       int fontStyle = config.getFontStyle();
       int fontSize = config.getFontSize();
       // A null or blank name, or a negative style or size, leaves the current editor font
       // unchanged. For example, name "X", style 0 and size 12 becomes FontData("X", 12, 0); a
       // size of 0 still passes this check.
       if (!Strings.nullToEmpty(fontName).trim().isEmpty() && fontStyle >= 0 && fontSize >= 0) {
           FontSettings.setFontOverride(FontKey.EDITOR_FONT, new FontData(fontName, fontSize, fontStyle));
       }
    }

}
