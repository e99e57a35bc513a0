/*
 * Pairs a text key with a styled value for display, and both can be replaced through setters.
 */
package app.diff.row;

import org.eclipse.jface.viewers.StyledString;

public class KeyValueRow {
    private String key;
    private StyledString value;

    public KeyValueRow(String key, StyledString value) {
        this.key = key;
        this.value = value;
    }

    public KeyValueRow(String key, String value) {
        // Wraps a plain string in a StyledString that carries no style ranges.
        this(key, new StyledString(value));
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public StyledString getValue() {
        return value;
    }

    public void setValue(StyledString value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "KeyValueRow{key='" + key + "', value='" + value + "'}";
    }
}
