/*
 * Immutable snapshot of a run's progress, built anew by each call of RunningExport's progress
 * supplier.
 */
package t3.utils.sqlexport;

import java.time.Duration;

/**
 * Where a run of a mapping stands: percent done, time taken, documents done and in all, and the
 * error that stopped it (null while none).
 */
public record ExportMetrics(int percent, Duration elapsed, long documentsDone, long documentsTotal, Throwable error) {

    /** E.g. "42 of 100 documents (42%) in 3 s". */
    public String describe() {
        // A negative total leaves out the "of" part, and a null elapsed counts as 0. For example,
        // 42 done of 100 at 42% after 3000 ms gives "42 of 100 documents (42%) in 3000 ms".
        String text = documentsDone + (documentsTotal >= 0 ? " of " + documentsTotal : "") + " documents (" + percent + "%) in "
                + (elapsed == null ? 0 : elapsed.toMillis()) + " ms";
        return error == null ? text : text + " - failed: " + error.getMessage();
    }
}
