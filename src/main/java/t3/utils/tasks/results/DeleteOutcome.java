/*
 * Holds either a driver DeleteResult or the Throwable that ended the delete, never both, because
 * the constructor is private and only the two factories build it. isFailed checks only the error,
 * so callers should test it first; getDeleteResult is null on failure.
 */
package t3.utils.tasks.results;

import com.mongodb.client.result.DeleteResult;

/**
 * The outcome of a delete: the driver's result, or the error that stopped it.
 */
public final class DeleteOutcome {

    private final DeleteResult deleteResult;
    private final Throwable error;

    private DeleteOutcome(DeleteResult deleteResult, Throwable error) {
        this.deleteResult = deleteResult;
        this.error = error;
    }

    public static DeleteOutcome of(DeleteResult result) {
        return new DeleteOutcome(result, null);
    }

    public static DeleteOutcome failed(Throwable error) {
        return new DeleteOutcome(null, error);
    }

    public boolean isFailed() {
        return error != null;
    }

    public DeleteResult getDeleteResult() {
        return deleteResult;
    }

    public Throwable getError() {
        return error;
    }
}
