/*
 * Relays a query's outcome to a two-argument callback on the UI thread, passing either a result
 * field or an error with the other argument null. Each path first checks that the request is still
 * the view's current query, so results of superseded queries are dropped.
 */
package app.utils.docsview;

import java.util.function.BiConsumer;

import app.utils.QueryHandle;
import t3.utils.jobs.listeners.QueryListener;

class QueryResultListener implements QueryListener {

  final ColumnResizeListener view;
  final QueryRequest request;
  /**
   * Called as (field, null) on success and as (null, error) otherwise.
   */
  final BiConsumer callback;
  final DocumentOperations owner;

  QueryResultListener(final DocumentOperations owner, ColumnResizeListener view,
      QueryRequest request, BiConsumer callback) {
    this.owner = owner;
    this.view = view;
    this.request = request;
    this.callback = callback;
  }

  @Override
  public void onSuccess(final QueryHandle handle) {
    this.view.asyncExecOnUiThread(
        () -> {
          // A stale request ends here without calling the callback.
          if (!view.isCurrentQuery(request)) {
            return;
          }
          // An empty result is reported as an error. Otherwise only the first result is passed on,
          // after setRequest.
          if (handle.getResult().isEmpty()) {
            callback.accept(null, new Exception("Document wasn't found."));
          } else {
            handle.setRequest(request);
            callback.accept(handle.getResult().getField(0), null);
          }
        });
  }

  @Override
  public void onAborted(final QueryHandle handle) {
    this.view.asyncExecOnUiThread(
        () -> {
          if (view.isCurrentQuery(request)) {
            callback.accept(null, new Exception("Query aborted"));
          }
        });
  }

  @Override
  public void onError(final QueryHandle handle, final Throwable error) {
    this.view.asyncExecOnUiThread(
        () -> {
          if (view.isCurrentQuery(request)) {
            callback.accept(null, error);
          }
        });
  }
}
