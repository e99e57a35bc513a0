/*
 * Runs profiler table queries on a background thread and reports each page to the table through
 * QueryCallback. startQuery makes a fresh QueryRequest current before reading, while fetchMore
 * returns its request for the caller to make current. Both go through read, which wraps the work
 * in a FutureTask stored on the request so that it can be cancelled. One RowLoader instance is
 * shared by every read of this fetcher.
 */
package t3.eldanex.gui.profiler;

import java.util.List;
import java.util.concurrent.FutureTask;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.NamedThread;
import app.utils.QueryHandle;
import app.utils.connman.Connection;
import app.utils.docsview.ColumnResizeListener;
import app.utils.docsview.QueryRequest;
import t3.utils.execution.core.QueryExecutor;
import t3.utils.loading.RowLoader;

/**
 * Reads pages of a profiler table off the UI thread and hands them to the table through a
 * {@link QueryCallback}. Pages are read from the server one by one (server paging).
 */
class QueryFetcher {

    private final RowLoader rowLoader = new RowLoader();

    /** Reads limit rows from offset on as the table's new current request. */
    void startQuery(Connection connection, QueryExecutor executor, int limit, int offset, ColumnResizeListener panel) {
        QueryRequest request = new QueryRequest();
        panel.setCurrentQuery(request);
        // For a new page, the first row read and the page offset are the same value.
        read(connection, executor, offset, limit, offset, request, panel);
    }

    /**
     * Reads the count rows from first on that the page shown at pageOffset lacks; null when the query can't read
     * more (the caller makes the returned request current).
     */
    QueryRequest fetchMore(Connection connection, Object querySpec, int pageOffset, int first, int count, ColumnResizeListener panel) {
        // Only a QueryExecutor spec can be read again; a missing connection, or a count of zero or
        // less, also returns null without starting a thread.
        if (!(querySpec instanceof QueryExecutor executor) || connection == null || count <= 0) {
            return null;
        }
        QueryRequest request = new QueryRequest();
        read(connection, executor, first, count, pageOffset, request, panel);
        return request;
    }

    private void read(Connection connection, QueryExecutor executor, int first, int limit, int pageOffset, QueryRequest request,
            ColumnResizeListener panel) {
        QueryCallback callback = new QueryCallback(this, panel, request);
        FutureTask<Void> task = new FutureTask<>(() -> {
            QueryHandle handle = new QueryHandle(executor);
            handle.setRequest(request);
            handle.setResultOffset(first);
            handle.setOffset(pageOffset);
            try {
                // one row more than asked tells whether a next page exists
                List<Document> documents = executor.execute(connection, first, limit > 0 ? limit + 1 : 0);
                // With limit 50 the executor is asked for 51 rows; getting 51 sets more and trims
                // the page back to 50. A limit of 0 is passed on as 0, and more stays false.
                boolean more = limit > 0 && documents.size() > limit;
                List<Document> page = more ? documents.subList(0, limit) : documents;
                // Cancellation is checked after the server answers and before rows are loaded, so
                // a cancelled read reports onAborted instead of success.
                if (request.isCancelled()) {
                    callback.onAborted(handle);
                    return null;
                }
                rowLoader.load(page, first).forEach(handle::addDocument);
                // Reading 50 rows from 100 with more set gives 151, one past the page, which
                // signals that a next page exists.
                handle.setServerPaged(first + page.size() + (more ? 1 : 0));
                callback.onSuccess(handle);
            } catch (Exception e) {
                Logger.warn(e, "Reading " + executor.getNamespace() + " failed");
                // A failure of a cancelled request is reported as aborted rather than as an error.
                if (request.isCancelled()) {
                    callback.onAborted(handle);
                } else {
                    callback.onError(handle, e);
                }
            }
            return null;
        });
        // The future is stored before the thread starts, so the request can be cancelled as soon
        // as it exists.
        request.setFuture(task);
        new NamedThread(task, "profiler-query").start();
    }
}
