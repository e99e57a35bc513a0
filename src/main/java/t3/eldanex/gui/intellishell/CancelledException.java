/*
 * Unchecked, so callers need not declare it, and it carries the message of a shell operation the
 * user cancelled.
 */
package t3.eldanex.gui.intellishell;

/**
 * The user cancelled a shell operation.
 */
class CancelledException extends RuntimeException {

    CancelledException(String message) {
        super(message);
    }
}
