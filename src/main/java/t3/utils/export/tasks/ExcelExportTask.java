/*
 * Export task whose only addition to ExportTask is its class, which stands for the Excel format.
 */
package t3.utils.export.tasks;

import t3.utils.export.source.ExportSource;
import t3.utils.export.targets.TargetSettings;

/**
 * An export to an Excel workbook.
 */
public class ExcelExportTask extends ExportTask {

    public ExcelExportTask(ExportSource source, TargetSettings target) {
        super(source, target);
    }
}
