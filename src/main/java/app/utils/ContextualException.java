/*
 * A checked exception that carries a cause plus a free-form context string, which getContext
 * returns next to the message.
 */
package app.utils;

public class ContextualException extends Exception {
    protected String context;

    public ContextualException(String msg, Throwable cause, String context) {
        super(msg, cause);
        this.context = context;
    }

    public String getContext() {
        return context;
    }
}
