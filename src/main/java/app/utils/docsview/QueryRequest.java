/*
 * Pairs an optional query with the Future that runs it, and makes cancellation work whichever
 * comes first. A cancel that comes before the future is linked is remembered and applied when
 * setFuture is called.
 */
package app.utils.docsview;

import java.util.concurrent.Future;

import t3.utils.query.model.Query;

/**
 * A running request of a documents view (a query, count, fetch or import). Views keep the
 * request they wait for and drop results of any other; cancelling stops the work behind it.
 */
public class QueryRequest {

  private final Query query;
  /**
   * volatile because cancel and setFuture may run on different threads.
   */
  private volatile Future<?> future;
  private volatile boolean cancelled;

  public QueryRequest() {
    this(null);
  }

  public QueryRequest(Query query) {
    this.query = query;
  }

  /** The query this request runs, or null for requests that run none (counts, imports). */
  public Query getQuery() {
    return query;
  }

  /** Links the work that runs this request, so cancel can stop it. */
  public void setFuture(Future<?> future) {
    this.future = future;
    // Handles a cancel that came before the work was linked by interrupting the future at once.
    if (cancelled && future != null) {
      future.cancel(true);
    }
  }

  public void cancel() {
    // The flag is set before the future is read, while setFuture writes the future before reading
    // the flag. Whichever runs second sees the other's write, so the work is cancelled at least
    // once.
    cancelled = true;
    Future<?> running = future;
    if (running != null) {
      running.cancel(true);
    }
  }

  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public String toString() {
    // For example, a cancelled request without a query prints as QueryRequest[-, cancelled].
    return "QueryRequest[" + (query == null ? "-" : query) + (cancelled ? ", cancelled" : "") + "]";
  }
}
