/*
 * Export task for a collection target; it adds nothing to ExportTask beyond its class, which marks
 * the format.
 */
package t3.utils.export.tasks;

import t3.utils.export.source.ExportSource;
import t3.utils.export.targets.TargetSettings;

/**
 * An export to another collection.
 */
public class CollectionExportTask extends ExportTask {

    public CollectionExportTask(ExportSource source, TargetSettings target) {
        super(source, target);
    }
}
