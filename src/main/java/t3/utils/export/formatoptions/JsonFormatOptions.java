/*
 * A mutable pair of settings with fluent setters that return this, so calls can be chained. A new
 * instance writes the mongo shell JSON format, one document after another.
 */
package t3.utils.export.formatoptions;

import t3.utils.export.ExportFormat;

/**
 * How documents are written as JSON: the JSON format and whether they form one array.
 */
public class JsonFormatOptions {

    private ExportFormat format = ExportFormat.JSON_MONGO_SHELL;
    private boolean asArray;

    public ExportFormat getFormat() {
        return format;
    }

    public JsonFormatOptions setFormat(ExportFormat format) {
        this.format = format;
        return this;
    }

    /** Whether the documents are written as one JSON array instead of one after the other. */
    public boolean isAsArray() {
        return asArray;
    }

    public JsonFormatOptions setAsArray(boolean asArray) {
        this.asArray = asArray;
        return this;
    }
}
