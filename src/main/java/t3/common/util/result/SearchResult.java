/*
 * Sealed base of the two outcome types; isFailure is derived from isSuccess, so subclasses supply
 * only isSuccess, getValue and getError.
 */
package t3.common.util.result;

/**
 * The outcome of an operation: a {@link SuccessResult} with its value or a {@link FailureResult} with what went
 * wrong (an error message, an exception holder...).
 */
public abstract sealed class SearchResult<T> permits SuccessResult, FailureResult {

    /**
     * A success may hold null, so callers should test this rather than a null value.
     */
    public abstract boolean isSuccess();

    public boolean isFailure() {
        return !isSuccess();
    }

    /** The value of a success; null for a failure. */
    public abstract T getValue();

    /** What went wrong in a failure; null for a success. */
    public abstract Object getError();
}
