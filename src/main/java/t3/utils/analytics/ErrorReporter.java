/*
 * Writes one info log line per call with the title and the throwable's class name, or NONE when
 * the throwable is null; neither the message nor the stack trace is logged.
 */
package t3.utils.analytics;

import org.pmw.tinylog.Logger;

/**
 * Records every error dialog that is shown (title and exception type) in the application log, for
 * crash and error analysis.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static void report(String title, Throwable throwable) {
        String type = throwable == null ? "NONE" : throwable.getClass().getName();
        Logger.info("Error dialog shown: title=\"{}\" exception={}", title, type);
    }
}
