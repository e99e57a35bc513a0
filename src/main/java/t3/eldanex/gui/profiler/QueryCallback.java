/*
 * Relays background query events to a results panel. Each callback posts its work to the UI thread
 * through the panel and drops it when the panel's current query is no longer the request this
 * callback was made for, so results of a superseded request do not reach the table. On completion
 * the request is attached to the handle before the result is shown. Aborts and failures are handed
 * to the panel's own handlers.
 */
package t3.eldanex.gui.profiler;

import org.pmw.tinylog.Logger;

import app.utils.QueryHandle;
import app.utils.docsview.ColumnResizeListener;
import app.utils.docsview.QueryRequest;
import t3.utils.jobs.listeners.QueryListener;

class QueryCallback implements QueryListener
{
	final ColumnResizeListener panel;
	final QueryRequest query;
	final QueryFetcher fetcher;

	QueryCallback(final QueryFetcher queryFetcher, final ColumnResizeListener panel, final QueryRequest query) {
		super();
		this.fetcher = queryFetcher;
		this.panel = panel;
		this.query = query;
	}

	@Override
	public void onCompleted(final QueryHandle handle) {
		final ColumnResizeListener l = this.panel;
		final ColumnResizeListener p = l;
		final QueryRequest q = this.query;
		l.asyncExecOnUiThread(() -> {
			if (!p.isCurrentQuery(q)) {
				return;
			}
			// The handle is stamped with the request it answers before the panel reads it.
			handle.setRequest(q);
			p.showResult(handle, false);
			p.onQueryFinished();
		});
	}

	@Override
	public void onAborted(final QueryHandle handle) {
		final ColumnResizeListener l = this.panel;
		final ColumnResizeListener p = l;
		final QueryRequest q = this.query;
		l.asyncExecOnUiThread(() -> {
			Logger.debug("Query aborted");
			if (!p.isCurrentQuery(q)) {
				return;
			}
			p.onQueryAborted(handle);
		});
	}

	@Override
	public void onFailed(final QueryHandle handle, final Throwable error) {
		final ColumnResizeListener l = this.panel;
		final ColumnResizeListener p = l;
		final QueryRequest q = this.query;
		l.asyncExecOnUiThread(() -> {
			// Disposal is checked before the query match, so no error handler runs on a torn-down
			// panel.
			if (p.isDisposed()) {
				return;
			}
			else if (!p.isCurrentQuery(q)) {
				return;
			}
			else {
				p.onQueryError(handle, error);
				return;
			}
		});
	}
}
