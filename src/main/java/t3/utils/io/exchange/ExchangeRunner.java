package t3.utils.io.exchange;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.pmw.tinylog.Logger;

import app.utils.NamedThread;
import app.utils.docsview.QueryRequest;
import t3.utils.docsview.DocumentEditListener;
import t3.utils.docsview.ProgressSink;
import t3.utils.io.exchange.task.ExchangeTask;

/**
 * Runs exchange tasks (exports, copies, imports) in the background, reporting progress to a
 * sink. A documents view as sink is told when the task ends.
 */
public class ExchangeRunner {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(NamedThread.factory("Exchange"));

    /**
     * Runs the task.
     *
     * @param reportCount whether the view is told how many documents were moved
     * @return the request of the running task; cancelling it stops the task
     */
    public QueryRequest run(ExchangeTask task, ProgressSink sink, boolean reportCount) {
        QueryRequest request = new QueryRequest();
        CompletableFuture<Long> future = new CompletableFuture<>();
        request.setFuture(future);
        EXECUTOR.execute(() -> {
            try {
                future.complete(task.run(sink::onProgress, request::isCancelled));
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        future.whenComplete((count, error) -> {
            if (!(sink instanceof DocumentEditListener view)) {
                if (error != null) {
                    Logger.error(error, "{} failed", task.getName());
                }
                return;
            }
            if (error != null) {
                view.showOperationError(task.getName(), error);
            } else {
                view.showResultMessage(task.getName(), reportCount ? count + (count == 1 ? " document" : " documents")
                        + " processed." : "", reportCount);
            }
        });
        return request;
    }

    /** Runs the task and reports the number of documents moved when it ends. */
    public QueryRequest runWithProgress(ExchangeTask task, ProgressSink sink) {
        return run(task, sink, true);
    }
}
