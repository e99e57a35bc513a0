/*
 * Binds a progress display to one request, so updates meant for an older request can be recognised
 * and dropped.
 */
package app.utils.docsview;

/**
 * A view or task that shows the progress of a worker for one request.
 */
public interface ProgressClient {

  /** The request whose progress is shown from now on. */
  void setProgress(QueryRequest request);

  /** True while the client still shows the given request. */
  boolean isCurrent(QueryRequest request);

  void updateProgress(long processed, long total);
}
