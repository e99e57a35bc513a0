/*
 * Lists the text index languages with the label shown for each. getLanguageFromName maps a stored
 * default_language value to a constant, and fromFullText maps a combo label back.
 */
package t3.eldanex.gui.index.language;

/**
 * Languages a MongoDB text index can use besides the default (English). The constant's name is
 * the value stored as default_language.
 */
public enum TextLanguage {
    danish("Danish"),
    dutch("Dutch"),
    finnish("Finnish"),
    french("French"),
    german("German"),
    hungarian("Hungarian"),
    italian("Italian"),
    norwegian("Norwegian"),
    portuguese("Portuguese"),
    romanian("Romanian"),
    russian("Russian"),
    spanish("Spanish"),
    swedish("Swedish"),
    turkish("Turkish"),
    /**
     * Its name is stored like the others, so choosing it stores default_language "none".
     */
    none("None (simple tokenization)");

    private final String fullText;

    TextLanguage(String fullText) {
        this.fullText = fullText;
    }

    /**
     * The label shown in the language combo.
     */
    public String getFullText() {
        return fullText;
    }

    /**
     * The language stored under the given name (case-insensitive), or null.
     */
    public static TextLanguage getLanguageFromName(String name) {
        for (TextLanguage language : values()) {
            // Case-insensitive, so "French" finds french; a null name matches nothing and gives
            // null.
            if (language.name().equalsIgnoreCase(name)) {
                return language;
            }
        }
        return null;
    }

    /**
     * The language shown with the given label, or null.
     */
    public static TextLanguage fromFullText(String text) {
        for (TextLanguage language : values()) {
            // Exact match on the label, case included.
            if (language.fullText.equals(text)) {
                return language;
            }
        }
        return null;
    }
}
