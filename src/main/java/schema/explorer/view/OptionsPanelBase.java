/*
 * RowBuilder that appends each row to output as one line ending in the platform line separator;
 * callers read output after render. A null key drops the "Label: " prefix and a null unit drops
 * the trailing unit, so key "Sum", value "12" and no unit give "Sum: 12".
 */
package schema.explorer.view;

/**
 * Writes statistics as plain text lines ("Label: value unit"), for copying them to the clipboard.
 */
class OptionsPanelBase extends RowBuilder {

    /** The text written so far. */
    final StringBuilder output = new StringBuilder();
    final SchemaExplorerPanel panel;

    OptionsPanelBase(SchemaExplorerPanel panel) {
        this.panel = panel;
    }

    @Override
    protected void addRow(String key, String value, String unit) {
        if (key != null) {
            output.append(key).append(": ");
        }
        output.append(value);
        if (unit != null) {
            output.append(' ').append(unit);
        }
        output.append(System.lineSeparator());
    }
}
