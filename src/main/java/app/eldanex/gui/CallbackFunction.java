/*
 * Pair of optional outcome handlers: succeeded passes the content on to the success consumer, and
 * failed passes the error on to the error consumer.
 */
package app.eldanex.gui;

import java.util.function.Consumer;

/**
 * What a tab opened for a caller reports back: the opened content on success, the error
 * otherwise.
 */
public final class CallbackFunction {

    private final Consumer<Object> onSuccess;
    private final Consumer<Throwable> onError;

    private CallbackFunction(Consumer<Object> onSuccess, Consumer<Throwable> onError) {
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    /** Either consumer may be null, in which case that outcome is ignored. */
    @SuppressWarnings("unchecked")
    public static CallbackFunction of(Consumer onSuccess, Consumer onError) {
        return new CallbackFunction(onSuccess, onError);
    }

    public void succeeded(Object content) {
        // A missing handler makes its outcome a silent no-op rather than an error.
        if (onSuccess != null) {
            onSuccess.accept(content);
        }
    }

    public void failed(Throwable error) {
        if (onError != null) {
            onError.accept(error);
        }
    }
}
