/*
 * Holds a failure message and an optional underlying exception for display.
 */
package t3.utils.errors.model;

/**
 * Why a job failed, as shown below the job in the operations list.
 */
public class ErrorDetail {

    private final String message;
    private final Throwable cause;

    public ErrorDetail(String message) {
        this(message, null);
    }

    public ErrorDetail(String message, Throwable cause) {
        this.message = message;
        this.cause = cause;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        // Appends the cause's message only when there is one: "Load failed" with cause "timeout"
        // gives "Load failed: timeout", and a null cause gives "Load failed".
        return cause == null || cause.getMessage() == null ? message : message + ": " + cause.getMessage();
    }
}
