/*
 * JSON elements with readable descriptions for the colours page. Their constant names are the keys
 * ViewConfig.defaultJsonConfig stores colours under, so renaming a constant changes which key its
 * colour is found under.
 */
package t3.utils.gui.dialogs.settings.pages.colors;

import app.utils.document.Describable;

/**
 * The elements of JSON text that the JSON views and editors colour.
 */
public enum JsonViewType implements Describable {
    KEY("Field name"),
    STRING("String"),
    NUMBER("Number"),
    BOOLEAN("Boolean"),
    NULL("Null"),
    FUNCTION("Function call (ObjectId, ISODate ...)"),
    PUNCTUATION("Braces, brackets and punctuation");

    private final String description;

    JsonViewType(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
