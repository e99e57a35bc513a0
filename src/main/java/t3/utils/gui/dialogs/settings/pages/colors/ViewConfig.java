/*
 * Maps a type name to a "#rrggbb" string, read and written through RGB values. getColor parses and
 * validates the string on every read, and setColor formats lowercase hex or removes the entry. The
 * two factory methods give the preset colours for field types and for JSON elements.
 */
package t3.utils.gui.dialogs.settings.pages.colors;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.swt.graphics.RGB;

/**
 * The text colours of a document view (table, tree or JSON) per data type, keyed by the type's
 * constant name and stored as "#rrggbb". A type without an entry is shown in the default colour.
 */
public class ViewConfig {

    /**
     * Keeps insertion order, so getColors lists types in the order they were first set;
     * overwriting a type keeps its place.
     */
    private final LinkedHashMap<String, String> colors = new LinkedHashMap<>();

    public ViewConfig() {
    }

    /**
     * Copies the entries; a null source gives an empty config.
     */
    public ViewConfig(ViewConfig other) {
        if (other != null) {
            colors.putAll(other.colors);
        }
    }

    /** The default colours of the table and tree views, by field type. */
    public static ViewConfig defaultConfig() {
        ViewConfig config = new ViewConfig();
        config.put("STRING", "#1a7f37");
        config.put("NUMBER", "#0550ae");
        config.put("NUMBER_INT", "#0550ae");
        config.put("NUMBER_LONG", "#0550ae");
        config.put("NUMBER_DECIMAL", "#0550ae");
        config.put("BOOLEAN", "#8250df");
        config.put("DATE", "#bc4c00");
        config.put("TIMESTAMP", "#bc4c00");
        config.put("OBJECT_ID", "#953800");
        config.put("NULL", "#6e7781");
        config.put("UNDEFINED", "#6e7781");
        config.put("REGEX", "#cf222e");
        config.put("BINARY", "#6639ba");
        return config;
    }

    /** The default colours of the JSON views and editors, by JSON element. */
    public static ViewConfig defaultJsonConfig() {
        ViewConfig config = new ViewConfig();
        config.put(JsonViewType.KEY.name(), "#953800");
        config.put(JsonViewType.STRING.name(), "#1a7f37");
        config.put(JsonViewType.NUMBER.name(), "#0550ae");
        config.put(JsonViewType.BOOLEAN.name(), "#8250df");
        config.put(JsonViewType.NULL.name(), "#6e7781");
        config.put(JsonViewType.FUNCTION.name(), "#cf222e");
        config.put(JsonViewType.PUNCTUATION.name(), "#24292f");
        return config;
    }

    /** The colour of the type, or null for the default colour. */
    public RGB getColor(String type) {
        String hex = colors.get(type);
        // Anything other than # followed by exactly six hex digits, such as "#abc" or "1a7f37", is
        // treated as unset.
        if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) {
            return null;
        }
        int value = Integer.parseInt(hex.substring(1), 16);
        // For example, "#1a7f37" parses to 0x1a7f37, which gives red 26, green 127 and blue 55.
        return new RGB((value >> 16) & 0xff, (value >> 8) & 0xff, value & 0xff);
    }

    /** Sets the colour of the type; null restores the default colour. */
    public void setColor(String type, RGB rgb) {
        if (rgb == null) {
            colors.remove(type);
        } else {
            // Two lowercase hex digits per channel, so RGB(26, 127, 55) is stored as "#1a7f37".
            put(type, String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue));
        }
    }

    private void put(String type, String hex) {
        colors.put(type, hex);
    }

    public Map<String, String> getColors() {
        // A read-only view, so it reflects later setColor calls.
        return java.util.Collections.unmodifiableMap(colors);
    }

    @Override
    public boolean equals(Object o) {
        // Two configs are equal when they hold the same type-to-string entries, whatever their
        // order.
        return o instanceof ViewConfig other && Objects.equals(colors, other.colors);
    }

    @Override
    public int hashCode() {
        return colors.hashCode();
    }
}
