package t3.utils.docsview;

/**
 * Progress of a running operation: items done out of total.
 */
record ProgressUpdate(long done, long total) {
}
