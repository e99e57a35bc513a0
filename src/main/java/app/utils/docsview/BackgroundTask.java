package app.utils.docsview;

import java.util.concurrent.CompletableFuture;

import com.mongodb.client.result.DeleteResult;

/**
 * A background operation whose progress and outcome a documents view follows: the future of
 * the work, how to read its result, and what to do when it ends.
 *
 * @param <T> the outcome type
 */
interface BackgroundTask<T> {

  /** Starts (or returns) the work. */
  CompletableFuture getFuture();

  /** True when the outcome did not fail. */
  boolean isNotSettled(T result);

  /** The delete result in the outcome. */
  DeleteResult deleteOf(T result);

  /** Called once with the outcome, or with the error that ended the work. */
  void handleResult(T result, Throwable error);
}
