package t3.capture;

/**
 * Holds either counts or an error. The error constructor zeroes all counts, so a failed capture
 * adds nothing to totals.
 */
public class CaptureResult {

    private final long insertedCount;
    private final long processedCount;
    private final long skippedCount;
    /**
     * Null for a successful result, which is what hasError tests.
     */
    private Throwable error;

    public CaptureResult(long insertedCount, long processedCount, long skippedCount) {
        this.insertedCount = insertedCount;
        this.processedCount = processedCount;
        this.skippedCount = skippedCount;
    }

    public CaptureResult(Throwable error) {
        this.error = error;
        this.insertedCount = 0;
        this.processedCount = 0;
        this.skippedCount = 0;
    }

    public boolean hasError() {
        return error != null;
    }

    public Throwable getError() {
        return error;
    }

    public long getInsertedCount() {
        return insertedCount;
    }

    public long getProcessedCount() {
        return processedCount;
    }

    public long getSkippedCount() {
        return skippedCount;
    }

    public CaptureResult add(long processedCount, long insertedCount, long skippedCount) {
        return new CaptureResult(this.insertedCount + processedCount,
                this.processedCount + insertedCount,
                this.skippedCount + skippedCount);
    }
}
