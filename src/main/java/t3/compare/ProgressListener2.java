/*
 * Receives the course of one collection-pair comparison: start, status text, document counts of
 * both sides, progress, and the result with a cancelled flag.
 */
package t3.compare;

import app.evnorio.DiffResult;

/**
 * Told about the course of one collection-pair comparison: start, status lines, document counts, progress and the
 * end with its result.
 */
public interface ProgressListener2 {

    void onStart();

    void onStatus(String status);

    void onDocumentCounts(long sourceCount, long targetCount);

    void onProgress(long current, long total);

    void onFinish(DiffResult result, boolean cancelled);
}
