/*
 * Export task for a SQL script target; it adds no state or behaviour to ExportTask.
 */
package t3.utils.export.tasks;

import t3.utils.export.source.ExportSource;
import t3.utils.export.targets.TargetSettings;

/**
 * An export to a SQL script.
 */
public class SqlExportTask extends ExportTask {

    public SqlExportTask(ExportSource source, TargetSettings target) {
        super(source, target);
    }
}
