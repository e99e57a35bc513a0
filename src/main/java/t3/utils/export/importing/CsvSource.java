/*
 * An ImportSource extended with CSV options, which are stored as given and never changed after
 * construction.
 */
package t3.utils.export.importing;

import t3.utils.export.ImportDialog;
import t3.utils.export.formatoptions.CsvOptions;

/**
 * An import of a CSV file with its CSV settings.
 */
public class CsvSource extends ImportSource {

    private final CsvOptions csvOptions;

    public CsvSource(ImportDialog source, ImportTarget target, CsvOptions csvOptions) {
        super(source, target);
        this.csvOptions = csvOptions;
    }

    public CsvOptions getCsvOptions() {
        return csvOptions;
    }
}
