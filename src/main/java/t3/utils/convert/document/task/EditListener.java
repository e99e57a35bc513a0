/*
 * Runs one read of the document source as a Runnable, with the masking result as the read's
 * receiver and a cancel check tied to the attached conversion task. When the read ends, normally
 * or with an error, the task is told through finished.
 */
package t3.utils.convert.document.task;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingResult;
import t3.utils.convert.document.source.DocumentSourceConfig;

/**
 * Converts the first rows of a SQL table for the import preview: reads them, masks them and hands
 * them to the preview's output, then reports to its conversion task.
 */
public class EditListener implements Runnable {

    private final DocumentSourceConfig source;
    private final MaskingResult masking;
    private ConversionTask task;

    public EditListener(DocumentSourceConfig source, MaskingResult masking) {
        this.source = source;
        this.masking = masking;
    }

    public void setTask(ConversionTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Throwable error = null;
        try {
            source.read(masking, () -> task != null && task.isCancelled());
        } catch (Exception | LinkageError e) {
            // LinkageError is caught as well, so a class that fails to load still reaches the task
            // as an error.
            error = e;
        }
        // setTask is optional: with no task, the read is never cancelled and its outcome is
        // dropped.
        if (task != null) {
            task.finished(error);
        }
    }
}
