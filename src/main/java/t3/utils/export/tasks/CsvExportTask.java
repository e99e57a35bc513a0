/*
 * Export task that also carries CSV settings. The settings are never null, because missing options
 * are replaced by a default CsvOptions at construction.
 */
package t3.utils.export.tasks;

import t3.utils.export.formatoptions.CsvOptions;
import t3.utils.export.source.ExportSource;
import t3.utils.export.targets.TargetSettings;

/**
 * An export to a CSV file with the given CSV settings.
 */
public class CsvExportTask extends ExportTask {

    private final CsvOptions options;

    public CsvExportTask(ExportSource source, TargetSettings target, CsvOptions options) {
        super(source, target);
        this.options = options == null ? new CsvOptions() : options;
    }

    public CsvOptions options() {
        return options;
    }
}
