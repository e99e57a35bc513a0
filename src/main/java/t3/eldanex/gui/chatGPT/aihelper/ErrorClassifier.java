package t3.eldanex.gui.chatGPT.aihelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies thrown exceptions into error categories such as AUTH, TIMEOUT or NETWORK.
 */
class ErrorClassifier {

    /**
     * Matches "status code " followed by exactly three digits. Only the first occurrence in the
     * message is used.
     */
    private static final Pattern STATUS_CODE_PATTERN =
            Pattern.compile("status code (\\d{3})");

    /**
     * Classify a thrown exception into a structured {@link ErrorInfo}.
     *
     * @param ex the thrown exception, may be {@code null}
     * @return a non-null {@code ErrorInfo} with category, optional status, and diagnostic hint
     */
    static ErrorInfo classify(Exception ex) {
        if (ex == null) {
            // A null exception yields UNKNOWN with an empty diagnostic instead of throwing.
            return new ErrorInfo( "UNKNOWN", 0, "" );
        }

        String diag = ex.getClass().getSimpleName();
        String msg = ex.getMessage();

        // Extract HTTP status code when present: "...status code 401..."
        if (msg != null) {
            // The status code is checked before the SSL and timeout checks. A message such as
            // "status code 504 ... timeout" is therefore classified by its status.
            Matcher m = STATUS_CODE_PATTERN.matcher(msg);
            if (m.find()) {
                int code = Integer.parseInt(m.group(1));
                return new ErrorInfo( statusCategory(code), code, diag );
            }
        }

        // SSL/TLS failures anywhere in the cause chain.
        if (hasSslCause(ex)) {
            // SSL is checked before timeout, so an SSL handshake that timed out is reported as
            // SSL.
            return new ErrorInfo( "SSL", 0, diag );
        }

        // Walk the cause chain looking for a socket timeout or a timeout message.
        if (hasTimeoutCause(ex)) {
            return new ErrorInfo( "TIMEOUT", 0, diag );
        }

        // The exception itself or its direct cause is an I/O failure.
        if (isNetworkError( ex )) {
            // This must stay after the timeout check. SocketTimeoutException is an IOException and
            // would otherwise be reported as NETWORK.
            return new ErrorInfo( "NETWORK", 0, diag );
        }

        // IllegalStateException is treated as a configuration problem.
        if (ex instanceof IllegalStateException) {
            return new ErrorInfo( "CONFIG", 0, diag );
        }

        return new ErrorInfo( "UNKNOWN", 0, diag );
    }

    /** Maps an HTTP status code to a human-readable category string. */
    private static String statusCategory(int code) {
        // Only 401/403, 429 and codes of 500 or more get their own category. Anything else,
        // including 404 or 3xx, becomes CLIENT_ERROR.
        if (code == 401 || code == 403) return "AUTH";
        if (code == 429) return "RATE_LIMIT";
        if (code >= 500) return "SERVER_ERROR";
        return "CLIENT_ERROR";
    }

    /** Returns true if the exception or its direct cause is an IOException. */
    private static boolean isNetworkError(Exception ex) {
        return ex instanceof UncheckedIOException
            || ex instanceof IOException
            || ex.getCause() instanceof IOException;
    }

    /**
     * Walks the whole cause chain, testing both the message text and the simple class name of each
     * throwable.
     */
    private static boolean hasSslCause(Exception ex) {
        Throwable t = ex;
        while (t != null) {
            if (mentionsSsl(t.getMessage()) || mentionsSsl(t.getClass().getSimpleName())) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    private static boolean mentionsSsl(String value) {
        if (value == null) {
            return false;
        }
        // Case-insensitive substring test, so any text containing "ssl" or "tls" in any casing
        // matches.
        String lower = value.toLowerCase();
        return lower.contains("sslhandshakeexception")
                || lower.contains("notsslrecordexception")
                || lower.contains("ssl")
                || lower.contains("tls");
    }

    /** Returns true if any cause in the chain is a socket timeout or mentions a timeout. */
    private static boolean hasTimeoutCause(Exception ex) {
        Throwable t = ex;
        while (t != null) {
            if (t instanceof SocketTimeoutException) return true;
            String cm = t.getMessage();
            // Case-insensitive substring test on each message in the chain, so "Read Timeout" also
            // counts.
            if (cm != null && cm.toLowerCase().contains("timeout")) return true;
            t = t.getCause();
        }
        return false;
    }
}
