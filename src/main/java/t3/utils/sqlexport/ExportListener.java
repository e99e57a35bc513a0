/*
 * Callback pair that RunningExport calls once per export, on the exporting thread, after closing
 * the session.
 */
package t3.utils.sqlexport;

/**
 * Told when the export of a migration unit has finished or failed.
 */
public interface ExportListener {

    void onCompleted(ConstraintHolder unit, String status);

    void onFailed(ConstraintHolder unit, Throwable error);
}
