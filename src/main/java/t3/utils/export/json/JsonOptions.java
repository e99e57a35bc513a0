package t3.utils.export.json;

import t3.utils.export.ExportFormat;

/**
 * The JSON settings of an export.
 */
public interface JsonOptions {

    /** The JSON flavour written; null while none is chosen. */
    ExportFormat getJsonFormat();
}
