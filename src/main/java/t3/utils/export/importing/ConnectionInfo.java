/*
 * An ImportSource that also carries format options; the source and target go to the base class
 * unchanged.
 */
package t3.utils.export.importing;

import t3.utils.export.ImportDialog;
import t3.utils.export.formatoptions.FormatOptions;

/**
 * An import of BSON data (a mongodump folder or archive) with its mongorestore options.
 */
public class ConnectionInfo extends ImportSource {

    /**
     * Set once in the constructor and may be null.
     */
    private final FormatOptions formatOptions;

    public ConnectionInfo(ImportDialog source, ImportTarget target, FormatOptions formatOptions) {
        super(source, target);
        this.formatOptions = formatOptions;
    }

    /** Null when none are set. */
    public FormatOptions getFormatOptions() {
        return formatOptions;
    }
}
