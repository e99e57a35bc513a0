/*
 * The failure side of SearchResult. It holds any error object, always reports isSuccess false and
 * always returns a null value.
 */
package t3.common.util.result;

/**
 * A failed outcome with what went wrong: an error message or an object describing the failure.
 */
public final class FailureResult<T> extends SearchResult<T> {

    private final Object error;

    /**
     * The error may itself be null, and toString then shows "Failure[null]".
     */
    public FailureResult(Object error) {
        this.error = error;
    }

    @Override
    public boolean isSuccess() {
        return false;
    }

    @Override
    public T getValue() {
        return null;
    }

    @Override
    public Object getError() {
        return error;
    }

    @Override
    public String toString() {
        return "Failure[" + error + "]";
    }
}
