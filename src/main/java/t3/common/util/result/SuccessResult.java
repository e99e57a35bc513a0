/*
 * The success side of SearchResult. It holds the value given at construction and always reports
 * isSuccess true with a null error.
 */
package t3.common.util.result;

/**
 * A successful outcome with its value (which may be null for operations without one).
 */
public final class SuccessResult<T> extends SearchResult<T> {

    private final T value;

    /**
     * A null value is accepted, so a null from getValue doesn't mean failure.
     */
    public SuccessResult(T value) {
        this.value = value;
    }

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public Object getError() {
        return null;
    }

    @Override
    public String toString() {
        return "Success[" + value + "]";
    }
}
