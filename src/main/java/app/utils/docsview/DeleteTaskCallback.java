package app.utils.docsview;

import com.mongodb.client.result.DeleteResult;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import t3.utils.tasks.results.DeleteOutcome;

/**
 * BackgroundTask that is in charge for UI management while the actual background operation is done.<br>
 * Deletes the given documents.
 */
final class DeleteTaskCallback implements BackgroundTask<DeleteOutcome> {

    private final Supplier supp;
    private final Consumer cons;

    /**
     * Creates a new deletion task.
     * 
     * @param supp Source for the future, queried when {@link #getFuture()} is invoked
     * @param afterDelete Consumer invoked after delete or when an error occurred. The argument is
     *        <code>null</code> when the remove succeeded, otherwise the error.
     */
    DeleteTaskCallback(Supplier supp, Consumer afterDelete) {
        // The supplier is queried on every getFuture call, not once here.
        this.supp = supp;
        this.cons = afterDelete;
    }

    @Override
    public CompletableFuture getFuture() {
        return (CompletableFuture) supp.get();
    }

    @Override
    public boolean isNotSettled(DeleteOutcome result) {
        // True exactly when the outcome did not fail.
        return !result.isFailed();
    }

    @Override
    public DeleteResult deleteOf(DeleteOutcome result) {
        return result.getDeleteResult();
    }

    /**
     * afterDelete gets null only on success. An error from the future takes precedence over the
     * outcome; otherwise a failed outcome passes on its own error.
     */
    @Override
    public void handleResult(DeleteOutcome result, Throwable error) {
        if (error != null) {
            cons.accept(error);
        } else {
            if (result.isFailed()) {
                cons.accept(result.getError());
            } else {
                cons.accept(null);
            }
        }
    }
}
