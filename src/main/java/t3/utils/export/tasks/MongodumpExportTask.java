/*
 * Export task that marks the mongodump BSON dump format; it adds no state or behaviour to
 * ExportTask.
 */
package t3.utils.export.tasks;

import t3.utils.export.source.ExportSource;
import t3.utils.export.targets.TargetSettings;

/**
 * An export to a BSON dump written by mongodump.
 */
public class MongodumpExportTask extends ExportTask {

    public MongodumpExportTask(ExportSource source, TargetSettings target) {
        super(source, target);
    }
}
