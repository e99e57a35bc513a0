/*
 * Serves the editor font from the per-user java.util.prefs node of this package, which is separate
 * from the AppSettings file. It keeps the JSON view colours in memory, seeded from AppSettings
 * when the single instance is created. Both layout getters return the same JsonWriterSettings
 * object, shell mode with indentation. Nothing here writes the font values, so readers get blank
 * or -1 when they are unset.
 */
package t3.utils.settings.editor;

import java.util.prefs.Preferences;

import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import t3.utils.gui.dialogs.settings.pages.colors.ViewConfig;

/**
 * Settings of the code and JSON editors: the user's editor font (read from the user preferences; a blank
 * name means the default font), the JSON view colours and the JSON layout used when formatting.
 */
public final class EditorFontConfig {

    private static final String FONT_NAME = "editor.font.name";
    private static final String FONT_STYLE = "editor.font.style";
    private static final String FONT_SIZE = "editor.font.size";

    private static EditorFontConfig instance;

    /**
     * This is java.util.prefs.Preferences, not the Preferences class of the settings package.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(EditorFontConfig.class);
    private final JsonWriterSettings jsonSettings = JsonWriterSettings.builder()
            .outputMode(JsonMode.SHELL)
            .indent(true)
            .build();
    /**
     * volatile so a colour change made on one thread is seen by readers on another without
     * locking.
     */
    private volatile ViewConfig jsonViewConfig = t3.utils.settings.AppSettings.getInstance().getJsonViewConfig();

    private EditorFontConfig() {
    }

    public static synchronized EditorFontConfig getInstance() {
        if (instance == null) {
            instance = new EditorFontConfig();
        }
        return instance;
    }

    /** Name of the editor font, blank for the default. */
    public String getFontName() {
        return preferences.get(FONT_NAME, "");
    }

    /** SWT style bits of the editor font, -1 when unset. */
    public int getFontStyle() {
        return preferences.getInt(FONT_STYLE, -1);
    }

    /** Height in points of the editor font, -1 when unset. */
    public int getFontSize() {
        return preferences.getInt(FONT_SIZE, -1);
    }

    /** Colours of the JSON views and editors. */
    public ViewConfig getJsonViewConfig() {
        return jsonViewConfig;
    }

    public void setJsonViewConfig(ViewConfig config) {
        // Only the in-memory value changes; null means the default JSON colours.
        this.jsonViewConfig = config != null ? config : ViewConfig.defaultJsonConfig();
    }

    /** How JSON queries are laid out when formatted: shell syntax, indented. */
    public JsonWriterSettings getSettings() {
        return jsonSettings;
    }

    /** Same layout as {@link #getSettings()}, for the editors' Format action. */
    public JsonWriterSettings getJsonFormatOptions() {
        return jsonSettings;
    }
}
