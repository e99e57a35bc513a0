/*
 * Export task that carries the JSON flavour as an ExportFormat and exposes it through JsonOptions,
 * so code taking JsonOptions can read it from the task. The flavour can be changed after
 * construction and is stored without a null check.
 */
package t3.utils.export.tasks;

import t3.utils.export.ExportFormat;
import t3.utils.export.json.JsonOptions;
import t3.utils.export.source.ExportSource;
import t3.utils.export.targets.TargetSettings;

/**
 * An export to a JSON file in the chosen JSON flavour.
 */
public class JsonExportTask extends ExportTask implements JsonOptions {

    private ExportFormat jsonFormat;

    public JsonExportTask(ExportSource source, TargetSettings target, ExportFormat jsonFormat) {
        super(source, target);
        this.jsonFormat = jsonFormat;
    }

    @Override
    public ExportFormat getJsonFormat() {
        return jsonFormat;
    }

    public void setJsonFormat(ExportFormat jsonFormat) {
        this.jsonFormat = jsonFormat;
    }
}
