/*
 * Lists the text formats for showing, copying and exporting documents, each with its user-facing
 * name and whether it is JSON. The name is set once in the constructor and returned by value(),
 * toString() and userFriendlyString alike.
 */
package t3.utils.export;

/**
 * Text formats in which documents are shown, copied and exported.
 */
public enum ExportFormat {
    /** mongo shell syntax: ObjectId("..."), ISODate("..."), NumberLong(...), one field per line. */
    JSON_MONGO_SHELL("mongo shell", true),
    /** Plain JSON without MongoDB types; values of special types are written as plain values. */
    JSON_PURE_MULTILINE("Pure JSON", true),
    /** Relaxed extended JSON, one field per line ({"$oid": ...} for special types). */
    JSON_SIMPLE_MULTILINE("Extended JSON", true),
    /** mongoexport output: relaxed extended JSON, one document per line. */
    JSON_MONGOEXPORT("mongoexport", true),
    /** Comma separated values, one document per row. */
    CSV("CSV", false);

    /** Whether the format is a JSON text format. */
    public final boolean isJson;

    /** The name shown to users (the same as {@link #value()}). */
    public final String userFriendlyString;

    /**
     * Returned by both value() and toString(), so a combo or list that shows the constants through
     * toString displays the user name, e.g. "Extended JSON".
     */
    private final String value;

    /**
     * isJson is true for the four JSON variants and false only for CSV, so it can pick between
     * JSON and CSV handling.
     */
    ExportFormat(String value, boolean isJson) {
        this.value = value;
        this.isJson = isJson;
        this.userFriendlyString = value;
    }

    /** The name shown to users. */
    public String value() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
