/*
 * Builds error dialog content from a throwable: format joins a brief text with the cause chain's
 * messages, and describe pairs that text with the printed stack trace in a BaseDialog.
 */
package app.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns exceptions into the messages shown in error dialogs: a brief text followed by the messages
 * of the exception and its causes, plus the stack trace as details.
 */
public final class ErrorMessages {

    private ErrorMessages() {
    }

    /**
     * The brief, then the distinct messages of the throwable's cause chain, one per line.
     */
    public static String format(String brief, Throwable cause) {
        StringBuilder text = new StringBuilder(StringUtils.defaultString(brief));
        String causes = causeMessages(cause);
        if (!causes.isEmpty()) {
            // Only a non-empty brief gets a separator, so a null brief never reaches endsWith.
            // "Save failed" gives "Save failed:\nmsg", "Save failed:" gives the same, and no brief
            // gives just "msg".
            if (text.length() > 0) {
                text.append(brief.endsWith(":") ? "\n" : ":\n");
            }
            text.append(causes);
        }
        return text.toString();
    }

    /**
     * The message and details of an error dialog for the throwable.
     */
    public static BaseDialog describe(String brief, Throwable cause) {
        return new BaseDialog(format(brief, cause), stackTrace(cause));
    }

    private static String causeMessages(Throwable cause) {
        Set<String> messages = new LinkedHashSet<>();
        Set<Throwable> seen = new java.util.HashSet<>();
        // The seen set stops the walk when a cause chain loops back on itself, and the
        // LinkedHashSet drops repeated messages while keeping first-seen order.
        for (Throwable t = cause; t != null && seen.add(t); t = t.getCause()) {
            String message = t.getMessage();
            if (StringUtils.isBlank(message)) {
                message = t.getClass().getSimpleName();
            }
            // a wrapper repeats its cause as "pkg.Cause: message"; keep only the root text
            if (t.getCause() != null && message.equals(String.valueOf(t.getCause()))) {
                continue;
            }
            // The wrapper check above compares the untrimmed message; trimming applies only to
            // what is kept.
            messages.add(message.trim());
        }
        return String.join("\n", messages);
    }

    private static String stackTrace(Throwable cause) {
        if (cause == null) {
            return null;
        }
        StringWriter out = new StringWriter();
        cause.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
