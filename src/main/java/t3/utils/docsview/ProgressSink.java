/*
 * Callback for background progress as counts of done and total items; attach has an empty default,
 * so an implementer needs only onProgress.
 */
package t3.utils.docsview;

import app.utils.docsview.QueryRequest;

/**
 * Receives the progress of a background operation, and the request that runs it.
 */
public interface ProgressSink {

  void onProgress(long done, long total);

  /**
   * Links the sink to the request that reports to it; sinks that track the request themselves
   * ignore this.
   */
  default void attach(QueryRequest request) {
  }
}
