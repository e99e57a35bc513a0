/*
 * Checked exception for failures of the engine and its language services; call wraps task errors
 * and timeouts in it, keeping the cause.
 */
package t3.utils.typescript;

/**
 * A failure of the TypeScript engine or of one of its language services.
 */
public class TypeScriptException extends Exception {

    public TypeScriptException(String message) {
        super(message);
    }

    public TypeScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
