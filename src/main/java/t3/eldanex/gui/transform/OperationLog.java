/*
 * A single-method callback, so a lambda or method reference can receive the messages.
 */
package t3.eldanex.gui.transform;

/**
 * Receives the messages a transform operation writes while it runs (e.g. fields it could not convert).
 */
@FunctionalInterface
public interface OperationLog {

    void log(String message);
}
