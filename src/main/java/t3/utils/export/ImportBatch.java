/*
 * Wraps an import job whose units are SQL table imports. It saves to and restores from the same
 * settings map as any import job, and when restoring it makes sure there is always at least one
 * unit to edit.
 */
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

    /**
     * Unchecked cast: the list is the job's own list, not a copy, and it is assumed to hold only
     * ImportUnit objects.
     */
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

    /**
     * Rebuilds a batch saved by {@link #toConfig()}; a batch without units (a new SQL import task)
     * gets one empty unit to edit.
     */
    public static ImportBatch fromConfig(Map config) {
        ImportJob job = fromSettings(config);
        // A mutable copy, so an empty unit can be added here.
        List units = new java.util.ArrayList(job.getOperations());
        if (units.isEmpty()) {
            units.add(new t3.utils.export.units.ImportUnit());
        }
        ImportBatch batch = new ImportBatch(units);
        // The id and background flag are carried over from the restored job; otherwise the
        // constructor would leave a fresh random id and background false.
        batch.setId(job.getId());
        if (job.isBackground()) {
            batch.markBackground();
        }
        return batch;
    }
}
