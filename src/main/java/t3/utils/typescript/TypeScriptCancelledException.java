/*
 * Subclass of TypeScriptException that call throws when the wait is interrupted or the task is
 * cancelled.
 */
package t3.utils.typescript;

/**
 * A TypeScript request that was cancelled before it completed.
 */
public class TypeScriptCancelledException extends TypeScriptException {

    public TypeScriptCancelledException(String message, Throwable cause) {
        super(message, cause);
    }
}
