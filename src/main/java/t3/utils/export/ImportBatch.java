package t3.utils.export;

import java.util.List;
import java.util.Map;

/**
 * An import of SQL tables: an {@link ImportJob} whose units are SQL table imports.
 */
public class ImportBatch extends ImportJob {

    public ImportBatch(List units) {
        super(units);
    }

    @SuppressWarnings("unchecked")
    public List<t3.utils.export.units.ImportUnit> getUnits() {
        return getOperations();
    }

    public void setUnits(List units) {
        setOperations(units);
    }

    /** The batch as the settings map SQL import tasks save. */
    public Map toConfig() {
        return getSettings();
    }

    public static ImportBatch fromConfig(Map config) {
        ImportJob job = fromSettings(config);
        ImportBatch batch = new ImportBatch(job.getOperations());
        batch.setId(job.getId());
        if (job.isBackground()) {
            batch.markBackground();
        }
        return batch;
    }
}
