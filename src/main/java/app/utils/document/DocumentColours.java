/*
 * Registers one colour per kind of document value in the shared JFace colour registry. DEFAULTS
 * holds the kinds and their fallback RGB values. initColours asks the theme for each kind and
 * stores the theme's colour under a "document." key, or the fallback when the theme gives none.
 */
package app.utils.document;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import t3.utils.gui.theming.Theme;

/**
 * Colours of values in the document views, one per kind of value, put into the JFace colour
 * registry under "document.&lt;kind&gt;" so every view reads the same, theme-dependent colours.
 */
public final class DocumentColours {

    /**
     * LinkedHashMap keeps insertion order, so the kinds are registered in the order they are
     * listed below.
     */
    private static final Map<String, RGB> DEFAULTS = new LinkedHashMap<>();

    static {
        DEFAULTS.put("string", new RGB(163, 21, 21));
        DEFAULTS.put("number", new RGB(9, 134, 88));
        DEFAULTS.put("boolean", new RGB(0, 0, 255));
        DEFAULTS.put("date", new RGB(121, 94, 38));
        DEFAULTS.put("objectId", new RGB(128, 0, 128));
        DEFAULTS.put("null", new RGB(128, 128, 128));
        DEFAULTS.put("binary", new RGB(96, 96, 96));
        DEFAULTS.put("fieldName", new RGB(4, 81, 165));
    }

    private DocumentColours() {
    }

    /**
     * Fills the registry from the current theme (theme alias "document-&lt;kind&gt;"), falling back
     * to the light defaults. Called once the display exists; calling again after a theme change
     * replaces the entries.
     */
    public static void initColours() {
        ColorRegistry registry = JFaceResources.getColorRegistry();
        for (Map.Entry<String, RGB> entry : DEFAULTS.entrySet()) {
            Color color = Theme.getColor("document-" + entry.getKey(), entry.getValue());
            // A null colour from the theme falls back to the listed RGB, so every kind always gets
            // an entry, for example "document.fieldName".
            registry.put(key(entry.getKey()), color == null ? entry.getValue() : color.getRGB());
        }
    }

    /** The registry key of a kind of value, e.g. "document.string". */
    private static String key(String kind) {
        return "document." + kind;
    }
}
